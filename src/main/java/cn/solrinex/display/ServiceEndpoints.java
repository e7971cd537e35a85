package cn.solrinex.display;

import java.net.URL;

/**
 * The process-wide service origins: UpdateRelease.ORIGIN until a routing plan is installed, then
 * the plan's selected data node and its update origin (which also serves licensing).
 */
final class ServiceEndpoints {
  private static boolean required;
  private static RoutingPlan plan;
  private static String data = UpdateRelease.ORIGIN;

  private ServiceEndpoints() {
  }

  static synchronized String dataOrigin() {
    return data;
  }

  static synchronized String licenseOrigin() {
    return updateOrigin();
  }

  static synchronized String updateOrigin() {
    return plan == null ? UpdateRelease.ORIGIN : plan.update;
  }

  static boolean https(URL url) {
    return "https".equals(url.getProtocol()) && url.getHost() != null && url.getHost().length() > 0
        && url.getUserInfo() == null;
  }

  static synchronized boolean allowed(URL url, boolean update) {
    return allowed(url, update ? updateOrigin() : data);
  }

  static synchronized boolean allowedLicense(URL url) {
    return allowed(url, licenseOrigin());
  }

  private static boolean allowed(URL url, String origin) {
    return https(url) && (!required || plan != null) && RoutingPlan.originOf(url).equals(origin);
  }

  // From now on the defaults no longer count until a plan is installed.
  static synchronized void requireRouting() {
    required = true;
  }

  // Keeps the current data node if the plan still lists it, else takes the plan's first node.
  static synchronized void install(RoutingPlan next) {
    plan = next;
    if (!next.nodes.contains(data)) {
      data = next.nodes.get(0);
    }
  }

  static synchronized RoutingPlan routing() {
    return plan;
  }

  // Switches the data node only if it is still `from` and `to` is a node of the plan.
  static synchronized boolean select(String from, String to) {
    if (plan == null || !data.equals(from) || !plan.nodes.contains(to)) {
      return false;
    }
    data = to;
    return true;
  }
}
