/* Stand-in for a task runner's input. */
package runner;

public class TaskInput {}
