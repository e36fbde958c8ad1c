/*
 * Models the entries of an actor's dependency array as a sealed hierarchy. The shared toJson
 * writes the name key and then lets each subtype add its own fields through populate. Library adds
 * a version string, and Environment nests the device context JSON.
 */
package com.talbemex.Verifier.data.telemetry.json

import org.json.JSONObject

sealed class Dependency(val name: String) {
    abstract fun populate(jsonObject: JSONObject)

    /**
     * The name is written before populate runs, so a subtype that put the same key would overwrite
     * it.
     */
    fun toJson(): JSONObject =
        JSONObject().also {
            it.put(NAME, name)
            populate(it)
        }

    companion object {
        private const val NAME = "name"
    }

    data class Library(
        private val libraryName: String,
        private val libraryVersion: String,
    ) : Dependency(libraryName) {
        companion object {
            private const val VERSION = "version"
        }

        override fun populate(jsonObject: JSONObject) {
            jsonObject.put(VERSION, libraryVersion)
        }
    }

    data class Environment(
        private val deviceContext: DeviceContext,
    ) : Dependency("\$Environment") {
        companion object {
            private const val CONTEXT = "context"
        }

        override fun populate(jsonObject: JSONObject) {
            jsonObject.put(CONTEXT, deviceContext.toJson())
        }
    }
}
