/* Stand-in for a task runner: runs on an input and returns its result. */
package runner;

public interface TaskRunner {
    Object run(TaskInput input);
}
