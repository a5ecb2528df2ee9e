// Stand-in for a package-private type of androidx.concurrent.futures.AbstractResolvableFuture, used only by
// AppUtils's library copies, not by the app itself.
package futures

class ResolvableFuture
