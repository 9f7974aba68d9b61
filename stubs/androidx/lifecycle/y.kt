// The live data behind an observable: lifecycle-livedata's MutableLiveData under the name the code uses.
package androidx.lifecycle

class y : MutableLiveData<Any?>()
