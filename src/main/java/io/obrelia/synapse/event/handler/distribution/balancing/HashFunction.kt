/*
 * Maps each hashing option that can be set in configuration to the matching Guava hash function
 * instance held in guavaHashFunction.
 */
package io.obrelia.synapse.event.handler.distribution.balancing

import com.google.common.hash.Hashing

/**
 * See [Hashing].
 */
enum class HashFunction(val guavaHashFunction: com.google.common.hash.HashFunction) {
    MURMUR3_32(Hashing.murmur3_32_fixed()),
    MURMUR3_128(Hashing.murmur3_128()),
    MD5(Hashing.md5()),
    SHA1(Hashing.sha1()),
    SHA256(Hashing.sha256()),
    SHA384(Hashing.sha384()),
    SHA512(Hashing.sha512());
}
