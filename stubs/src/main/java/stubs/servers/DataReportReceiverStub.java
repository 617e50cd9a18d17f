// Stand-in for the data-report receiver the upgrade reports are posted to: it accepts JSON on any
// path, keeps each report (see getReceived()) and answers {"success":true}, or 400 for a body that
// is not JSON.
package stubs.servers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;

public class DataReportReceiverStub extends StubHttpServer {

    @Override
    protected void handle(HttpExchange exchange, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || !JSON.isValid(text)) {
            reply(exchange, 400, "text/plain", "a JSON body is required");
            return;
        }
        JSONObject res = new JSONObject();
        res.put("success", true);
        json(exchange, res);
    }
}
