package jp.co.ad.tracking;

/**
 * The outcome of one HttpPostTask request: the HTTP status, or -1 when the request failed.
 */
final class TrackingResult
{
  final HttpPostTask owner;
  /**
   * 0 until something is set. markFailed sets -1.
   */
  int statusCode = 0;

  TrackingResult(HttpPostTask owner)
  {
    this.owner = owner;
  }

  final void markFailed()
  {
    this.statusCode = -1;
  }

  final int getStatusCode()
  {
    return this.statusCode;
  }
}
