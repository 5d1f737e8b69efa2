package app.task

import runner.TaskInput

// Hands the input to the holder's runner and returns whatever it produces.
suspend fun TaskRunnerHolder.runTask(input: TaskInput) = runner.run(input)
