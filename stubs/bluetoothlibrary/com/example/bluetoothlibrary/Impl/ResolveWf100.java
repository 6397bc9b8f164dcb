// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): WF100 fetal monitor parser.
package com.example.bluetoothlibrary.Impl;

/**
 * The WF100 fetal monitor serves no job of this app: the parser reads nothing and reports
 * nothing.
 */
public class ResolveWf100 {
    private OnWF100DataListener onWF100DataListener;

    public void setOnWF100DataListener(OnWF100DataListener listener) {
        onWF100DataListener = listener;
    }

    public void resolveBPData_wf(String hex) {
    }

    public interface OnWF100DataListener {
        void ontime(String time);

        void onverion(String mainVersion, String subVersion);

        void onfr1(int fetal);

        void onquantity(String battery);

        void Onvoice(String voice);
    }
}
