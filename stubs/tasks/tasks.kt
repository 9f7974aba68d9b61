// Stand-in for the task completion type; play-services' TaskCompletionSource.
package tasks

typealias TaskSource = com.google.android.gms.tasks.TaskCompletionSource<Any?>
