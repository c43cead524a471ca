/*
 * Holds no state and no behaviour, and the constructor ignores its context.
 */
package cn.tallavan.aisinterphone;

import android.content.Context;

public class InterphoneService {
    public InterphoneService(Context context) {
    }
}
