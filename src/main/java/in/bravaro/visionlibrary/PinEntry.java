/*
 * Accepts exactly six digits, and during setup also a six-digit confirmation.
 */
package in.bravaro.visionlibrary;

final class PinEntry {
    static boolean ready(String pin,String confirmation,boolean setup){
        return pin!=null&&pin.matches("[0-9]{6}")&&(!setup||confirmation!=null&&confirmation.matches("[0-9]{6}"));
    }
}
