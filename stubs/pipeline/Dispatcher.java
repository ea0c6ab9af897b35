// Stand-in for an obfuscated chain dispatcher (pipeline.Dispatcher): dispatch(request, position, flag).
package pipeline;

import requests.Request;

public interface Dispatcher {
    void dispatch(Request request, int position, boolean flag);
}
