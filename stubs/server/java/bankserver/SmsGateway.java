/*
 * Part of the stand-in bank server (see BankServer): the SMS gateway. It prints each SMS and
 * keeps it in an outbox; the codes it sends are checked when the app sends them back.
 */
package bankserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class SmsGateway {
    public static final class Sms {
        public final String phone;
        public final String operation;
        public final String code;

        Sms(String phone, String operation, String code) {
            this.phone = phone;
            this.operation = operation;
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final List<Sms> outbox = new ArrayList<>();
    private final List<Sms> used = new ArrayList<>();

    /** Makes a code for that operation and sends it to that phone. */
    public synchronized String sendCode(String phone, String operation) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        outbox.add(new Sms(phone, operation, code));
        System.out.println("[sms] to " + phone + " (" + operation + "): code " + code);
        return code;
    }

    /** True where that code was sent and not used yet; it is used then. */
    public synchronized boolean use(String code) {
        Sms sms = unused(code);
        if (sms != null) used.add(sms);
        return sms != null;
    }

    /** True where that code was sent and not used yet (it stays usable). */
    public synchronized boolean valid(String code) {
        return unused(code) != null;
    }

    private Sms unused(String code) {
        for (Sms sms : outbox) {
            if (sms.code.equals(code) && !used.contains(sms)) return sms;
        }
        return null;
    }

    public synchronized List<Sms> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The code of the last SMS sent. */
    public synchronized String lastCode() {
        return outbox.isEmpty() ? null : outbox.get(outbox.size() - 1).code;
    }

    synchronized void clear() {
        outbox.clear();
        used.clear();
    }
}
