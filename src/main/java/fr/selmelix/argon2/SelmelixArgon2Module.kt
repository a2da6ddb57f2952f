/*
 * Exposes an Expo native module named SelmelixArgon2 with one async function that runs Argon2id on
 * caller-supplied password and salt bytes and returns the raw hash as uppercase hex.
 */
package fr.selmelix.argon2

import com.lambdapioneer.argon2kt.Argon2Kt
import com.lambdapioneer.argon2kt.Argon2Mode
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SelmelixArgon2Module : Module() {
  override fun definition() = ModuleDefinition {
    Name("SelmelixArgon2")

    // Arguments bind in this order from the JavaScript call; memory is in KiB and outputLen in
    // bytes, so an outputLen of 32 yields a 64-character hex string.
    AsyncFunction("argon2id") { password: ByteArray, salt: ByteArray, memoryKiB: Int, iterations: Int, parallelism: Int, outputLen: Int ->
      Argon2Kt().hash(
        mode = Argon2Mode.ARGON2_ID,
        password = password,
        salt = salt,
        tCostInIterations = iterations,
        mCostInKibibyte = memoryKiB,
        parallelism = parallelism,
        hashLengthInBytes = outputLen,
      ).rawHashAsHexadecimal(uppercase = true).also {
        // Wipe the password bytes once they have been hashed
        password.fill(0)
      }
    }
  }
}
