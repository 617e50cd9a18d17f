/*
 * Runs one SQL script file against the database. deploySingleSql reads the UTF-8 file, splits it
 * with readerSqlStatement and executes the statements one at a time in file order, on the route
 * chosen by the script's dbkey. The reader is closed before any statement runs. A failing
 * statement stops the remaining ones, and this class undoes nothing that already ran.
 */
package kd.bos.mc.configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.configuration.pojo.SQLScript;
import kd.bos.mc.core.upgrade.UpgradeLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * 执行 SQL 脚本：按分隔符拆分语句后逐条执行。
 */
public class SQLScriptExecutor {

    private final UpgradeLogger upgradeLogger;

    public SQLScriptExecutor(UpgradeLogger upgradeLogger) {
        this.upgradeLogger = upgradeLogger;
    }

    public void deploySingleSql(SQLScript sqlScript) throws IOException {
        List<String> statements;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(sqlScript.getPath()), StandardCharsets.UTF_8)) {
            statements = readerSqlStatement(reader, sqlScript.getSeparator());
        }
        // Only dbkey "basedata", in any case, selects DBRoute.basedata; empty, null or any other
        // key runs on DBRoute.base.
        DBRoute route = "basedata".equalsIgnoreCase(sqlScript.getDbKey()) ? DBRoute.basedata : DBRoute.base;
        for (String statement : statements) {
            DB.execute(route, statement);
        }
        upgradeLogger.info(String.format("script %s executed, %s statement(s).", sqlScript.getName(), statements.size()));
    }

    /**
     * 拆分脚本：一行以分隔符结尾（或整行就是分隔符）时结束一条语句；语句外的 "--" 注释行忽略。
     */
    public static List<String> readerSqlStatement(BufferedReader reader, String separator) throws IOException {
        // The separator is trimmed and a null or empty one falls back to ";". A line equal to it
        // matches in any case, but the end-of-line check is case-sensitive.
        String sep = StringUtils.isEmpty(separator) ? ";" : separator.trim();
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        String line;
        boolean first = true;
        while ((line = reader.readLine()) != null) {
            if (first) {
                // Removes a UTF-8 byte order mark from the first line, which would otherwise stay
                // at the front of the first statement.
                line = StringUtils.removeStart(line, "\uFEFF");
                first = false;
            }
            String trimmed = line.trim();
            // Blank lines and "--" lines are dropped only between statements; inside a statement
            // they are kept as written.
            if (current.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--"))) {
                continue;
            }
            if (trimmed.equalsIgnoreCase(sep)) {
                add(statements, current);
            } else if (trimmed.endsWith(sep)) {
                // With ";", the line "  update t set a = 1;" appends "update t set a = 1" and
                // closes the statement; earlier lines of the same statement were kept with their
                // line breaks.
                current.append(trimmed, 0, trimmed.length() - sep.length());
                add(statements, current);
            } else {
                current.append(line).append('\n');
            }
        }
        // Flushes text after the last separator, so a final statement without a separator still
        // runs; add ignores empty text.
        add(statements, current);
        return statements;
    }

    private static void add(List<String> statements, StringBuilder current) {
        String statement = current.toString().trim();
        if (!statement.isEmpty()) {
            statements.add(statement);
        }
        current.setLength(0);
    }
}
