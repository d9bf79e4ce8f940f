/*
 * Tracks whether the program runs as a timed trial or under an activation key, and keeps that
 * state in one AES-encrypted properties file under the user's home directory, bound to a machine
 * fingerprint. The constructor builds the fingerprint first and then calls loadState, since the
 * file key is derived from it. tryActivate validates a key and writes the new state. tick counts
 * trial time or detects key expiry. shouldWarn and getRemainingTime read the same fields to
 * produce warnings and display text.
 */
package com.priviza.client;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * License Manager — AES-128 encrypted license state, version-locked keys.
 */
public class TrialManager {

    // Config
    private static final long   TRIAL_TICKS    = 72000L; // 60 min
    /**
     * Directory for the license file; the path is fixed when the class loads, from the user.home
     * value at that moment.
     */
    private static final String FP_DIR         = System.getProperty("user.home") + "/.nova_ai/";
    private static final String LIC_FILE       = "nova_license.dat";

    /**
     * Days of validity for each accepted three-character type code. The value -1 gives a key with
     * no expiry date, because tryActivate only sets one when the value is above zero. A suffix
     * missing from this map is rejected outright.
     */
    private static final Map<String,Integer> KEY_DAYS = new HashMap<>();
    static {
        KEY_DAYS.put("W1G",  7);
        KEY_DAYS.put("M1G",  31);
        KEY_DAYS.put("M1N",  31);
        KEY_DAYS.put("Q1G",  90);
        KEY_DAYS.put("Q1N",  90);
        KEY_DAYS.put("Y1G",  366);
        KEY_DAYS.put("Y1N",  366);
        KEY_DAYS.put("PPG",  -1);
        KEY_DAYS.put("PPN",  -1);
    }

    // State
    private boolean activated    = false;
    private boolean trialExpired = false;
    private boolean hasGPT       = false;
    private boolean versionLocked = false;
    private String  keyType      = "TRIAL";
    /**
     * Counts ticks only while not activated. Every calculation below treats 1200 ticks as one
     * minute, so 72000 ticks is the full 60-minute trial.
     */
    private long    trialTicksUsed = 0;
    private Instant expiryDate   = null;
    /**
     * Short hashes of keys already accepted, so the same key cannot activate twice on this
     * machine; persisted comma-joined under "ukh".
     */
    private Set<String> usedKeyHashes = new HashSet<>();
    /**
     * Caller-supplied tick of the last warning; shouldWarn compares against it to keep warnings at
     * least 1200 ticks apart.
     */
    private long    lastWarnTick = 0;
    private String  fingerprint;
    private String  activatedVersion = null;

    public TrialManager() {
        // Must come before loadState, which needs the fingerprint both for the decryption key and
        // to match the stored "fp" value.
        this.fingerprint = generateFingerprint();
        loadState();
    }

    // Machine fingerprint from user/OS properties and the local MAC address, if available
    private String generateFingerprint() {
        try {
            String raw = System.getProperty("user.name","?") + "|" +
                         System.getProperty("os.name","?")   + "|" +
                         System.getProperty("user.home","?");
            // A failure looking up the interface or its address is ignored, and the fingerprint is
            // then built from the three properties alone.
            try {
                // Try network interface first
                java.net.NetworkInterface ni = java.net.NetworkInterface.getByInetAddress(
                        java.net.InetAddress.getLocalHost());
                if (ni != null && ni.getHardwareAddress() != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : ni.getHardwareAddress()) sb.append(String.format("%02X", b));
                    raw += "|" + sb;
                }
            } catch (Exception ignored) {}
            // Only the first 8 digest bytes are kept, giving a 16-character lowercase hex
            // fingerprint. If any step throws, "fb-" plus the user name is used instead, which
            // also changes the file key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw.getBytes());
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", hash[i]));
            return hex.toString();
        } catch (Exception e) { return "fb-" + System.getProperty("user.name","u"); }
    }

    // AES-128 key for the license file, derived from fingerprint and secret
    private byte[] getLicKey() throws Exception {
        String secret = "LICENSE_SECRET_PLACEHOLDER";
        // Because the fingerprint feeds the key, a license file from a machine with a different
        // fingerprint fails to decrypt and lands in loadState's catch.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((fingerprint + secret).getBytes());
        byte[] key  = new byte[16];
        System.arraycopy(hash, 0, key, 0, 16);
        return key;
    }

    // Load the encrypted license state file
    private void loadState() {
        try {
            Path file = Paths.get(FP_DIR, LIC_FILE);
            // A missing file leaves the field defaults, meaning a fresh trial with zero ticks
            // used.
            if (!Files.exists(file)) return;
            byte[] enc = Files.readAllBytes(file);
            // Content shorter than one 16-byte AES block is ignored the same way as a missing
            // file.
            if (enc.length < 16) return;
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getLicKey(), "AES"));
            Properties props = new Properties();
            props.load(new java.io.StringReader(new String(cipher.doFinal(enc))));
            // A file whose stored fingerprint differs is ignored, leaving default trial state.
            if (!props.getProperty("fp","").equals(fingerprint)) return;
            activated      = Boolean.parseBoolean(props.getProperty("act","false"));
            hasGPT         = Boolean.parseBoolean(props.getProperty("gpt","false"));
            versionLocked  = Boolean.parseBoolean(props.getProperty("vl","false"));
            keyType        = props.getProperty("kt", "TRIAL");
            trialTicksUsed = Long.parseLong(props.getProperty("ttu","0"));
            activatedVersion = props.getProperty("av", null);
            String exp = props.getProperty("exp","");
            if (!exp.isEmpty()) expiryDate = Instant.parse(exp);
            String hashes = props.getProperty("ukh","");
            if (!hashes.isEmpty()) usedKeyHashes.addAll(Arrays.asList(hashes.split(",")));
            // Expiry check
            if (activated && expiryDate != null && Instant.now().isAfter(expiryDate)) {
                activated = false; trialExpired = true; keyType = "EXPIRED";
            }
            // Version lock to a different version is detected but not enforced here
            if (activated && versionLocked && activatedVersion != null) {
                String currentVersion = "8.0.1";
                if (!activatedVersion.equals(currentVersion)) {
                }
            }
            // trialExpired is never stored in the file; it is rebuilt here from the tick count, so
            // a file with ttu of 72000 or more reopens as expired.
            if (!activated && trialTicksUsed >= TRIAL_TICKS) trialExpired = true;
        } catch (Exception e) {
            System.out.println("[Nova] License load: " + e.getMessage());
            // Any decrypt, parse or date error marks the trial expired, while fields assigned
            // before the error keep their new values.
            trialExpired = true; // fail-safe
        }
    }

    // Write the license state, encrypted, to the license file
    private void saveState() {
        try {
            Files.createDirectories(Paths.get(FP_DIR));
            Properties props = new Properties();
            props.setProperty("fp",   fingerprint);
            props.setProperty("act",  String.valueOf(activated));
            props.setProperty("gpt",  String.valueOf(hasGPT));
            props.setProperty("vl",   String.valueOf(versionLocked));
            props.setProperty("kt",   keyType);
            props.setProperty("ttu",  String.valueOf(trialTicksUsed));
            props.setProperty("v",    "8.0.1");
            if (activatedVersion != null) props.setProperty("av", activatedVersion);
            if (expiryDate != null)       props.setProperty("exp", expiryDate.toString());
            props.setProperty("ukh",  String.join(",", usedKeyHashes));
            StringWriter sw = new StringWriter();
            props.store(sw, null);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getLicKey(), "AES"));
            // Replaces the previous file whole. On any failure the catch only prints, so the
            // in-memory state stays and the disk copy is whatever was last written.
            Files.write(Paths.get(FP_DIR, LIC_FILE), cipher.doFinal(sw.toString().getBytes()));
        } catch (Exception e) {
            System.out.println("[Nova] License save: " + e.getMessage());
        }
    }

    public boolean tryActivate(String key) {
        if (key == null) return false;
        // Normalizing first makes lowercase and padded copies of a key count as the same key for
        // the used-key check.
        key = key.trim().toUpperCase();
        String keyHash = hashStr(key);
        // Checked before any validation, so a key already accepted on this machine is refused.
        if (usedKeyHashes.contains(keyHash)) return false;

        // Key format: NOVA-<32 base32 chars, dash-separated>-<3-char type code>
        if (key.startsWith("NOVA-") && key.length() >= 40) {
            // For a key ending "-M1G", typeCode is "M1G".
            String typeCode = key.substring(key.length() - 3);
            if (!KEY_DAYS.containsKey(typeCode)) return false;

            // Strip dashes
            String encoded = key.substring(5, key.length() - 4).replace("-", "");
            // 32 base32 characters carry 32 × 5 = 160 bits, exactly 20 bytes: 16 bytes of
            // ciphertext followed by a 4-byte HMAC prefix.
            if (encoded.length() != 32) return false; // 32 base32 chars = 20 bytes

            try {
                // Base32 decode → 20 bytes (16 encrypted + 4 HMAC)
                byte[] combined = base32Decode(encoded);
                // base32Decode sizes its output from the input length, so 32 characters always
                // yield 20 bytes. Characters outside the alphabet are skipped, leaving zero bytes
                // at the end.
                if (combined == null || combined.length < 20) return false;

                byte[] encrypted  = new byte[16];
                byte[] storedHmacPrefix = new byte[4];
                System.arraycopy(combined, 0, encrypted, 0, 16);
                System.arraycopy(combined, 16, storedHmacPrefix, 0, 4);

                // Verify HMAC
                String secret = "LICENSE_SECRET_PLACEHOLDER";
                javax.crypto.spec.SecretKeySpec hmacKey =
                    new javax.crypto.spec.SecretKeySpec(secret.getBytes(), "HmacSHA256");
                javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
                mac.init(hmacKey);
                // The MAC covers only the ciphertext, so it can be checked before decrypting.
                byte[] computedHmac = mac.doFinal(encrypted);

                // Check first 4 bytes of HMAC
                for (int i = 0; i < 4; i++) {
                    // Only the first 4 of the 32 HMAC bytes are compared, returning at the first
                    // mismatch.
                    if (storedHmacPrefix[i] != computedHmac[i]) return false; // Invalid key or tampered
                }

                // Decrypt payload: typeCode(3) + timestamp(8) + random(5) = 16 bytes
                byte[] aesKey = new byte[16];
                // The AES key is the first 16 bytes of SHA-256 of the same secret used for the
                // MAC. NoPadding fits because the payload is exactly one 16-byte block.
                System.arraycopy(MessageDigest.getInstance("SHA-256").digest(secret.getBytes()), 0, aesKey, 0, 16);
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
                byte[] payload = cipher.doFinal(encrypted);

                // Verify type code matches
                String embeddedType = new String(payload, 0, 3);
                // The type code is bound twice: the visible suffix must equal the first three
                // decrypted bytes, so changing the suffix on a valid key fails here.
                if (!embeddedType.equals(typeCode)) return false;

                // Verify timestamp not more than 24h in the future
                long ts = 0;
                // Bytes 3 to 10 are read big-endian as epoch milliseconds; for example, seven zero
                // bytes followed by 01 give 1.
                for (int i = 3; i < 11; i++) ts = (ts << 8) | (payload[i] & 0xFF);
                long now = System.currentTimeMillis();
                if (ts > now + 86400000L) return false; // too far in future
                if (ts < 1735689600000L) return false; // before 2025-01-01

                // Activate
                activated      = true;
                trialExpired   = false;
                keyType        = typeCode;
                // Codes ending in G grant GPT access; codes ending in N do not.
                hasGPT         = typeCode.endsWith("G");
                versionLocked  = typeCode.equals("PPN");
                activatedVersion = "8.0.1";

                int days = KEY_DAYS.get(typeCode);
                // For "M1G", 31 days are added to the current instant. The "PP" codes map to -1
                // and get no expiry.
                if (days > 0) {
                    expiryDate = Instant.now().plus(days, java.time.temporal.ChronoUnit.DAYS);
                } else {
                    expiryDate = null; // perpetual
                }
                // The hash is recorded only on success, so a rejected key may be retried.
                usedKeyHashes.add(keyHash);
                // If saving fails, the activation still holds for this run but is lost at the next
                // load.
                saveState();
                return true;

            } catch (Exception e) {
                return false; // Invalid base32 or decrypt error
            }
        }

        // Reached for keys without the "NOVA-" prefix or shorter than 40 characters.
        return false; // Unknown format
    }

    /**
     * Returns whether running may continue this tick. While activated, it only checks the expiry
     * instant and never counts ticks.
     */
    public boolean tick() {
        if (activated) {
            if (expiryDate != null && Instant.now().isAfter(expiryDate)) {
                activated = false; trialExpired = true; keyType = "EXPIRED"; saveState();
                return false;
            }
            return true;
        }
        trialTicksUsed++;
        // This writes the file once per 1200 ticks. Up to 1199 ticks of trial use since the last
        // save are not on disk if the program stops.
        if (trialTicksUsed % 1200L == 0) saveState(); // Save every 60s, not every tick
        // The call that reaches 72000 already returns false. Later calls keep incrementing and
        // returning false.
        if (trialTicksUsed >= TRIAL_TICKS) { trialExpired = true; return false; }
        return true;
    }

    /**
     * currentTick is the caller's own counter, separate from trialTicksUsed. Because lastWarnTick
     * starts at 0, nothing fires before currentTick reaches 1200.
     */
    public boolean shouldWarn(long currentTick) {
        if (activated && expiryDate == null) return false;
        if ((currentTick - lastWarnTick) < 1200L) return false;
        if (activated && expiryDate != null) {
            // until() truncates, so hoursLeft is 24 for the whole span from 24h to 24h59m left.
            // During that span the 1200-tick spacing lets the warning repeat.
            long hoursLeft = Instant.now().until(expiryDate, java.time.temporal.ChronoUnit.HOURS);
            if (hoursLeft == 24 || hoursLeft == 1) { lastWarnTick = currentTick; return true; }
        } else {
            long ticksLeft = TRIAL_TICKS - trialTicksUsed;
            long minsLeft  = ticksLeft / 1200L;
            // Example: 36000 ticks used leaves 36000, which is 30 minutes, so a warning fires and
            // lastWarnTick moves forward.
            if (minsLeft == 30 || minsLeft == 10 || minsLeft == 5 || minsLeft == 1) {
                lastWarnTick = currentTick; return true;
            }
        }
        return false;
    }

    public String getRemainingTime() {
        if (activated) {
            if (expiryDate == null) return "Perpetual";
            long hours = Instant.now().until(expiryDate, java.time.temporal.ChronoUnit.HOURS);
            if (hours <= 0) return "Expired";
            // Example: 50 hours gives "2d 2h left"; 5 hours gives "5h left".
            long days  = hours / 24; hours %= 24;
            return days > 0 ? days+"d "+hours+"h left" : hours+"h left";
        }
        long ticksLeft = TRIAL_TICKS - trialTicksUsed;
        if (ticksLeft <= 0) return "Trial expired";
        // Floor division, so the final 1199 ticks display as "0m trial left".
        long mins = ticksLeft / 1200L;
        return mins + "m trial left";
    }

    public String getLicenseType() {
        String licenseName;
        // keyType holds "TRIAL", "EXPIRED" or a type code. "EXPIRED" and any unknown value fall to
        // the default.
        switch (keyType) {
            case "W1G":   licenseName="Weekly Full";        break;
            case "M1G":   licenseName="Monthly Full";       break;
            case "M1N":   licenseName="Monthly Limited";    break;
            case "Q1G":   licenseName="Quarterly Full";     break;
            case "Q1N":   licenseName="Quarterly Limited";  break;
            case "Y1G":   licenseName="Annual Full";        break;
            case "Y1N":   licenseName="Annual Limited";     break;
            case "PPG":   licenseName="Perpetual Full";     break;
            case "PPN":   licenseName="Perpetual Limited";  break;
            case "TRIAL": licenseName="Trial";              break;
            default:      licenseName="Expired";            break;
        }
        return licenseName;
    }

    public boolean  isActivated()      { return activated; }
    public boolean  isTrialExpired()   { return trialExpired; }
    /**
     * Changes only the in-memory flag; it is not saved, and the next load recomputes it.
     */
    public void     debugToggleExpired() { trialExpired = !trialExpired; }
    /**
     * The trial counts as full access, as do key codes ending in G.
     */
    public boolean  hasGPTAccess()     { return hasGPT || keyType.equals("TRIAL"); }
    public boolean  isVersionLocked()  { return versionLocked; }
    public String   getActivatedVersion() { return activatedVersion; }

    // Short hex of the first 8 bytes of a SHA-256 hash
    private String hashStr(String s) {
        try {
            // Returns 16 hex characters from the first 8 digest bytes. On failure, the input
            // string itself is returned.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i=0;i<8;i++) sb.append(String.format("%02x",h[i]));
            return sb.toString();
        } catch (Exception e) { return s; }
    }

    // Base32 decode
    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    /**
     * Appends 5 bits per character to buf and writes a byte whenever 8 or more bits are waiting,
     * taking the top 8 of them. Fewer than 8 bits remain after each write, so only the low 13 bits
     * of buf matter and int overflow does not change the output.
     */
    private static byte[] base32Decode(String enc) {
        try {
            int buf=0, bits=0;
            // Example "AB": A adds 5 bits and B brings the total to 10. One byte (buf >> 2) = 0 is
            // written and 2 bits are left unused; the output length is (2*5)/8 = 1.
            byte[] out = new byte[(enc.length()*5)/8];
            int pos = 0;
            for (char ch : enc.toUpperCase().toCharArray()) {
                // Characters outside the alphabet, including '=' padding, are skipped.
                int v = B32.indexOf(ch); if (v < 0) continue;
                buf = (buf << 5) | v; bits += 5;
                if (bits >= 8) {
                    if (pos < out.length) out[pos++] = (byte)((buf >> (bits-8)) & 0xFF);
                    bits -= 8;
                }
            }
            return out;
        } catch (Exception e) { return null; }
    }

}
