/*
 * Hashes a known password and salt through the SelmelixArgon2 module and compares the result with
 * a reference hash.
 */
package fr.selmelix.argon2

import fr.selmelix.app.MainApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Argon2Test {
  @Test
  fun argon2idGivesTheRawHashInUppercaseHexAndWipesThePassword() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val password = "password".toByteArray()
    // By the command below, the numbers after the salt are 64 KiB of memory, 2 passes, 1 lane and
    // 32 bytes of output.
    val hash = app.reactHost.callFunction("SelmelixArgon2", "argon2id", password, "somesaltvalue".toByteArray(), 64, 2, 1, 32)
    // Debian's argon2 command: echo -n password | argon2 somesaltvalue -id -t 2 -k 64 -p 1 -l 32 -r
    assertEquals("F7C90B475F678E47210B70E9421B1AD9CD5F2AFD86E1909D8C060A9DF363D906", hash)
    // ByteArray(8) is eight zero bytes: the module overwrites the caller's array in place.
    assertArrayEquals(ByteArray(8), password)
  }
}
