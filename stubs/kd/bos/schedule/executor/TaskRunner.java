// Stand-in for the platform scheduler: creates the task class named by the first argument, puts each
// further KEY=VALUE argument into the job parameter map and runs the task once.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class TaskRunner {

    public static void main(String[] args) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Map<String, Object> map = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            map.put(pair[0], pair[1]);
        }
        task.execute(new RequestContext(), map);
    }
}
