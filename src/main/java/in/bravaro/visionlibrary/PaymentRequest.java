/*
 * Checks checkout parameters: an order of 1–100 letters, digits, _ or -; a session of 16–4096 such
 * characters or dots; mode production or sandbox; kind upi or web.
 */
package in.bravaro.visionlibrary;

final class PaymentRequest {
    static boolean valid(String order,String session,String mode,String kind){
        return order != null && order.matches("[A-Za-z0-9_-]{1,100}")
            && session != null && session.matches("[A-Za-z0-9_.-]{16,4096}")
            && ("production".equals(mode) || "sandbox".equals(mode))
            && ("upi".equals(kind) || "web".equals(kind));
    }
}
