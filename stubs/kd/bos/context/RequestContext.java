// Stand-in for the platform's request context; the task does not read it.
package kd.bos.context;

public class RequestContext {
}
