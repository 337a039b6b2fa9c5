package gw.bizrules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hostapp.Server;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Business rules disabled: the executor, chosen once per JVM, is the no-op one and runs no stored rule.
 */
class NOOPBizRulesExecutorTest {

  @Test
  void disabledRulesRunNothing() throws Exception {
    Server server = Server.boot();
    try {
      BizRulesExecutorTest.createRule(server, "Every policy",
          (rule, bundle) -> BizRulesExecutorTest.command(rule, bundle, "message", "\"Saved\""));
    } finally {
      server.shutdown();
    }

    server = Server.boot(Map.of("BizRulesEnabled", "false"));
    try {
      assertEquals(0, BizRulesExecutorTest.fire(server, BizRulesExecutorTest.LARGE).size());
    } finally {
      server.shutdown();
    }
  }
}
