package com.fennolor.kidsunited;

import android.widget.Toast;

final class Audioplayer_1577264673_09ea4f1259_9c1aaf3758$19 implements Runnable {
    final Audioplayer_1577264673_09ea4f1259_9c1aaf3758 this$0;
    
    Audioplayer_1577264673_09ea4f1259_9c1aaf3758$19(Audioplayer_1577264673_09ea4f1259_9c1aaf3758 _this) {
        this.this$0 = _this;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed and dialog 2 is not shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
