// Stand-in for the daltevex common properties library: a keyed property set that tells its listeners of each change.
package com.daltevex.common.properties

class PropertyEvent<T>(val oldValue: T?, val newValue: T?)

interface PropertiesListener<K> {
    fun propertyChanged(name: K, event: PropertyEvent<Any>)
}

class Property<T>(initial: T, private val changed: (T, T) -> Unit) {
    var value: T = initial
        set(value) {
            val old = field
            field = value
            if (old != value) changed(old, value)
        }
}

class Properties<K> {
    private val listeners = mutableListOf<PropertiesListener<K>>()

    fun addPropertiesListener(listener: PropertiesListener<K>) {
        listeners += listener
    }

    fun <T> add(name: K, initial: T) = Property(initial) { old, new -> listeners.forEach { it.propertyChanged(name, PropertyEvent(old, new)) } }
}
