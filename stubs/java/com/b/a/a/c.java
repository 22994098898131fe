// Stand-in for the asynchronous HTTP library's response handler: a(String) gets the body of a
// successful answer, a(int, Throwable, String) the status (0 without an answer), the error and the
// body of a failed one. Both are called on the main thread.
package com.b.a.a;

public abstract class c {
    public abstract void a(String response);

    public abstract void a(int statusCode, Throwable error, String response);
}
