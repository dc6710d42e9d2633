// Stand-in for the daltevex licence library. It has no key check and never answers Valid.
package com.daltevex.license

class LicenseModel(private val key: String? = null) {
    enum class State { Valid, Unlicensed, Invalid }

    fun verify() = if (key == null) State.Unlicensed else State.Invalid
}
