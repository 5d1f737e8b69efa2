package app.task

import runner.TaskRunner

// Holds the runner that runTask hands its input to.
class TaskRunnerHolder(val runner: TaskRunner)
