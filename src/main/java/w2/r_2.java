package w2;

import java.util.List;

/**
 * The days on which one user agent sent heartbeats.
 */
final class r_2 {
  private final String userAgent;
  private final List<String> dates;

  r_2(String userAgent, List<String> dates) {
    this.userAgent = userAgent;
    this.dates = dates;
  }

  String c() {
    return userAgent;
  }

  List<String> b() {
    return dates;
  }
}
