// Stand-in for the Play services client's remote call contract.
package listeners

interface RemoteCall {
    fun accept(client: Any?, completion: Any?)
}
