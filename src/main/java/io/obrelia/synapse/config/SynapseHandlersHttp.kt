/*
 * Holds handler HTTP trust files; custom trust counts as set once any file is listed.
 */
package io.obrelia.synapse.config

import org.springframework.boot.context.properties.ConstructorBinding
import java.io.File

@ConstructorBinding
class SynapseHandlersHttp {
    val trustManagerFiles: MutableList<File> = mutableListOf()
    val isCustomTrustManagerSet: Boolean
        get() = this.trustManagerFiles.isNotEmpty()

}
