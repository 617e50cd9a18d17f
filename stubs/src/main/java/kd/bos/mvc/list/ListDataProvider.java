// Stands in for the platform class kd.bos.mvc.list.ListDataProvider: loads the pages of a list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public int getRealCount() {
        return queryResult.getDataCount();
    }

    public int getBillDataCount() {
        return queryResult.getBillDataCount();
    }

    /**
     * In this stub, start and limit are ignored and the whole query result comes back, whereas the
     * platform class loads only the requested page.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        return queryResult.getCollection();
    }
}
