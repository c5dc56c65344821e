/*
 * Callback that receives a single int value.
 */
package App;

interface IntListener {
    public abstract void onValue(int value);
}
