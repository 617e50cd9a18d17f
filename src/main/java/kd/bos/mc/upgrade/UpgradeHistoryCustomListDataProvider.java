/*
 * Serves the upgrade-history list page by page from UpgradeLogUtil, using the list's current
 * filters and sort order, and keeps the total row count in the page cache under the key it was
 * given. getData fetches a page, recounts the matching rows and caches that total. getRealCount
 * and getBillDataCount read it back, so they reflect the last non-empty getData call.
 */
package kd.bos.mc.upgrade;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.CollectionUtils;

public class UpgradeHistoryCustomListDataProvider extends ListDataProvider {

    String cacheKey;
    IPageCache cache;

    public UpgradeHistoryCustomListDataProvider(String cacheKey, IPageCache cache) {
        this.cacheKey = cacheKey;
        this.cache = cache;
    }

    @Override
    public int getRealCount() {
        return ObjectUtil.parseInt(cache.get(this.cacheKey));
    }

    @Override
    public int getBillDataCount() {
        return ObjectUtil.parseInt(cache.get(this.cacheKey));
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = getQFilters().toArray(new QFilter[0]);
        String orderBy = getOrderByExpr();
        DynamicObjectCollection data = UpgradeLogUtil.getUpgradeHistories(filters, orderBy, start, limit);
        // An empty page sets the result count to 0 but leaves the cached count unchanged, so the
        // two count methods can still return an earlier total.
        if (CollectionUtils.isEmpty(data)) {
            updateResult(data, 0);
            return data;
        }
        int count = UpgradeLogUtil.getUpgradeHistoryCount(filters);
        cache.put(this.cacheKey, String.valueOf(count));
        updateResult(data, count);
        return data;
    }

    /**
     * The same count is written as both the data count and the bill count.
     */
    private void updateResult(DynamicObjectCollection data, int count) {
        getQueryResult().setDataCount(count);
        getQueryResult().setBillDataCount(count);
        getQueryResult().setCollection(data);
    }

}
