/*
 * Returns a random version 4 UUID in its 36-character text form.
 */
package kr.co.cyviro.insight.lib.util;

import java.util.UUID;

public class UuidGenerator {

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

}
