/*
 * Tests the static decideBitness decision with its six inputs, and resolveOsSupport against a
 * fixed list of three OS entries. Neither needs Windows to run.
 */
package com.company.product.installer.services.shell.windows;

import com.company.product.installer.services.config.dto.SupportedOs;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.call.OsSupportedResponse.REASON;
import com.company.product.installer.services.shell.windows.WindowsShellStrategy.OS_BITNESS;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static com.company.product.installer.services.shell.windows.WindowsShellStrategy.decideBitness;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Windows bitness decision and the supported-OS check, which are plain logic and run anywhere.
 */
class WindowsShellStrategyTest {

    /**
     * Passed as the fourth decideBitness argument. Any non-blank value counts as 64-bit evidence,
     * and a blank one proves nothing.
     */
    private static final String PROGRAM_FILES_X86 = "C:\\Program Files (x86)";

    /**
     * Windows 10 allows both bitnesses, while both server releases allow 64-bit only. All three
     * entries list version 10.0.
     */
    private final WindowsShellStrategy strategy = new WindowsShellStrategy(List.of(
            new SupportedOs().setName("Windows 10").setVersion("10.0").setX64(true).setX32(true),
            new SupportedOs().setName("Windows Server 2019").setVersion("10.0").setX64(true),
            new SupportedOs().setName("Windows Server 2022").setVersion("10.0").setX64(true)),
            LoggerFactory.getLogger("Main"));

    @Test
    void registryArchitectureOutweighsEveryOtherSignal() {
        // The registry value AMD64 wins over a process that reports x86.
        assertEquals(OS_BITNESS.X64, decideBitness("AMD64", null, "x86", null, false, false));
        // Registry x86 gives X32 even when every other signal points to 64-bit.
        assertEquals(OS_BITNESS.X32, decideBitness("x86", "AMD64", "AMD64", PROGRAM_FILES_X86, true, true));
    }

    @Test
    void wow64JvmOrProcessArchitectureProve64Bit() {
        // a 32-bit JVM on 64-bit Windows runs under WOW64, which sets PROCESSOR_ARCHITEW6432
        assertEquals(OS_BITNESS.X64, decideBitness(null, "AMD64", "x86", null, false, false));

        // a 64-bit JVM cannot run on 32-bit Windows
        assertEquals(OS_BITNESS.X64, decideBitness(null, null, null, null, false, true));

        // A process architecture of AMD64 is enough on its own.
        assertEquals(OS_BITNESS.X64, decideBitness(null, null, "AMD64", null, false, false));
    }

    @Test
    void programFilesX86AloneProves64Bit() {
        assertEquals(OS_BITNESS.X64, decideBitness(null, null, "x86", PROGRAM_FILES_X86, false, false));
        // The fifth argument set true proves X64 just as the Program Files (x86) path does.
        assertEquals(OS_BITNESS.X64, decideBitness(null, null, "x86", null, true, false));
    }

    @Test
    void withoutEvidenceBitnessIsUnknown() {
        assertEquals(OS_BITNESS.UNKNOWN, decideBitness(null, null, null, null, false, false));
        // a 32-bit process and a blank ProgramFiles(x86) prove nothing either way
        assertEquals(OS_BITNESS.UNKNOWN, decideBitness(null, null, "x86", " ", false, false));
    }

    @Test
    void listedOsIsMatchedByNameAndExactVersionThenByBitness() {
        // The name matches regardless of case, and the detail string is returned unchanged.
        OsSupportedResponse supported = strategy.resolveOsSupport("windows server 2019", "10.0", OS_BITNESS.X64, "probes");
        assertTrue(supported.isSupported());
        assertEquals(REASON.SUPPORTED, supported.getReason());
        assertEquals("probes", supported.getDetail());

        // Windows 10 is listed with X32, so 32-bit is supported.
        assertEquals(REASON.SUPPORTED, strategy.resolveOsSupport("Windows 10", "10.0", OS_BITNESS.X32, "").getReason());

        OsSupportedResponse wrongBitness = strategy.resolveOsSupport("Windows Server 2019", "10.0", OS_BITNESS.X32, "");
        assertFalse(wrongBitness.isSupported());
        // isOsSupported stays true while isSupported is false, which separates a bitness failure
        // from an unsupported OS.
        assertTrue(wrongBitness.isOsSupported());
        assertEquals(REASON.BITNESS_NOT_SUPPORTED, wrongBitness.getReason());

        // The version must match exactly, so 6.3 gives OS_NOT_SUPPORTED, not a bitness reason.
        assertEquals(REASON.OS_NOT_SUPPORTED, strategy.resolveOsSupport("Windows 10", "6.3", OS_BITNESS.X64, "").getReason());
    }

    @Test
    void unlistedOsIsNotSupported() {
        OsSupportedResponse response = strategy.resolveOsSupport("Windows 7", "6.1", OS_BITNESS.X64, "");
        assertFalse(response.isSupported());
        assertEquals(REASON.OS_NOT_SUPPORTED, response.getReason());
        // an older Windows Server is not widened into support
        assertEquals(REASON.OS_NOT_SUPPORTED, strategy.resolveOsSupport("Windows Server 2016", "10.0", OS_BITNESS.X64, "").getReason());
    }

    @Test
    void windowsServerFromTheNewestListedOnIsAcceptedOnlyOn64Bit() {
        // Windows Server 2025 is not listed but is newer than 2022, the newest listed server, so
        // it is accepted on X64.
        OsSupportedResponse newer = strategy.resolveOsSupport("Windows Server 2025", "10.0", OS_BITNESS.X64, "");
        assertTrue(newer.isSupported());
        assertEquals(REASON.SUPPORTED, newer.getReason());
        // the newest listed release itself, under a version the list does not name
        assertTrue(strategy.resolveOsSupport("Windows Server 2022", "10.1", OS_BITNESS.X64, "").isSupported());

        // On X32 or UNKNOWN, an unlisted newer server is reported as OS_NOT_SUPPORTED, not as a
        // bitness reason.
        assertEquals(REASON.OS_NOT_SUPPORTED, strategy.resolveOsSupport("Windows Server 2025", "10.0", OS_BITNESS.X32, "").getReason());
        assertEquals(REASON.OS_NOT_SUPPORTED, strategy.resolveOsSupport("Windows Server 2025", "10.0", OS_BITNESS.UNKNOWN, "").getReason());
    }

    @Test
    void unknownBitnessOfAListedOsIsUndetermined() {
        // For a listed OS, UNKNOWN bitness gives BITNESS_UNDETERMINED rather than support.
        OsSupportedResponse response = strategy.resolveOsSupport("Windows 10", "10.0", OS_BITNESS.UNKNOWN, "no probe answered");
        assertFalse(response.isSupported());
        assertEquals(REASON.BITNESS_UNDETERMINED, response.getReason());
    }
}
