package kd.bos.mc.sql.parser;

import java.util.List;

import kd.bos.mc.sql.tool.scanobject.SqlObject;

/**
 * 将SQL文本解析为SqlObject。
 * One text may hold several statements; statements of no interest give no object.
 */
public interface ISqlParser {

    List<SqlObject> parser(String sql) throws Exception;
}
