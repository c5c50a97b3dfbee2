package com.telritro.quickmark;

/**
 * The watermark page that QuickMarkView loads. Its script defines {@code marker} and answers
 * through {@code player_interface}; error numbers are those of {@link ErrorID}.
 */
class QuickMarkViewAssets {

    /**
     * start() asks the service with GET url?tenant=..&token=..&apikey=.. and expects JSON
     * {"mark": "text"}, which it shows over the video.
     */
    static String getHtml() {
        // The page is transparent and the mark ignores touches, so it lies over the video without
        // blocking it. player_interface must be bound before start or stop runs. start() reports
        // error 1 without a token, 2 unless the URL begins with http or https and a host; a new
        // start aborts the pending request. Parameters join with '&' when the URL already has a
        // query. A network failure or the 10 s timeout gives 3; any status but 200, unparsable
        // JSON or a non-string mark gives 4. The mark is set as text, never as HTML.
        return "<!DOCTYPE html><html><head>"
                + "<meta name='viewport' content='width=device-width'>"
                + "<style>html,body{margin:0;height:100%;background:transparent;overflow:hidden}"
                + "#mark{position:absolute;right:8px;bottom:8px;display:none;pointer-events:none;"
                + "color:rgba(255,255,255,0.5);font:bold 16px sans-serif}</style>"
                + "</head><body><div id='mark'></div><script>"
                + "var marker = (function () {"
                + " var apiKey = '', token = '', url = '', tenant = '', request = null;"
                + " var mark = document.getElementById('mark');"
                + " function error(id, text) { player_interface.error(id, text); }"
                + " return {"
                + "  getVersion: function () { return '1.0'; },"
                + "  setApiKey: function (v) { apiKey = v; },"
                + "  setToken: function (v) { token = v; },"
                + "  setURL: function (v) { url = v; },"
                + "  setTenant: function (v) { tenant = v; },"
                + "  start: function () {"
                + "   if (!token) { error(1, 'Token not set'); return; }"
                + "   if (!/^https?:\\/\\/[^\\/?#]+/.test(url)) { error(2, 'Invalid service URL: ' + url); return; }"
                + "   if (request) request.abort();"
                + "   var r = request = new XMLHttpRequest();"
                + "   r.open('GET', url + (url.indexOf('?') < 0 ? '?' : '&') + 'tenant=' + encodeURIComponent(tenant)"
                + "    + '&token=' + encodeURIComponent(token) + '&apikey=' + encodeURIComponent(apiKey));"
                + "   r.timeout = 10000;"
                + "   r.onerror = r.ontimeout = function () { error(3, 'Cannot contact ' + url); };"
                + "   r.onload = function () {"
                + "    var answer = null;"
                + "    try { answer = JSON.parse(r.responseText); } catch (e) {}"
                + "    if (r.status != 200 || !answer || typeof answer.mark != 'string') {"
                + "     error(4, 'Invalid answer from the service (HTTP ' + r.status + ')'); return; }"
                + "    mark.textContent = answer.mark;"
                + "    mark.style.display = 'block';"
                + "    player_interface.setStarted(true);"
                + "    player_interface.message('Watermark started');"
                + "   };"
                + "   r.send();"
                + "  },"
                + "  stop: function () {"
                + "   if (request) { request.abort(); request = null; }"
                + "   mark.style.display = 'none';"
                + "   player_interface.setStarted(false);"
                + "  }"
                + " };"
                + "})();"
                + "</script></body></html>";
    }
}
