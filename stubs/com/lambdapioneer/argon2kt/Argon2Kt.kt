// Stand-in for argon2kt, whose JNI library is built for Android's libc and cannot load on the JVM:
// the members this app calls, handing the hashing on to BouncyCastle's Argon2 (version 0x13).
package com.lambdapioneer.argon2kt

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

enum class Argon2Mode(internal val type: Int) {
  ARGON2_ID(Argon2Parameters.ARGON2_id),
}

class Argon2KtResult(private val rawHash: ByteArray) {
  fun rawHashAsHexadecimal(uppercase: Boolean = false): String =
    rawHash.joinToString("") { (if (uppercase) "%02X" else "%02x").format(it) }
}

class Argon2Kt {
  fun hash(
    mode: Argon2Mode,
    password: ByteArray,
    salt: ByteArray,
    tCostInIterations: Int,
    mCostInKibibyte: Int,
    parallelism: Int,
    hashLengthInBytes: Int,
  ): Argon2KtResult {
    val parameters = Argon2Parameters.Builder(mode.type)
      .withVersion(Argon2Parameters.ARGON2_VERSION_13)
      .withSalt(salt)
      .withIterations(tCostInIterations)
      .withMemoryAsKB(mCostInKibibyte)
      .withParallelism(parallelism)
      .build()
    val hash = ByteArray(hashLengthInBytes)
    Argon2BytesGenerator().apply { init(parameters) }.generateBytes(password, hash)
    return Argon2KtResult(hash)
  }
}
