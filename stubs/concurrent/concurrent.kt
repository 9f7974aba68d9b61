// Stand-in for the future type; Guava's ListenableFuture.
package concurrent

typealias ListenableFuture = com.google.common.util.concurrent.ListenableFuture<Any?>
