package com.fennolor.kidsunited;

final class Audioplayer_1577264673_09ea4f1259_9c1aaf3758$16 implements MediaRequest.Listener {
    final Audioplayer_1577264673_09ea4f1259_9c1aaf3758 this$0;
    final AudioItem item;
    
    Audioplayer_1577264673_09ea4f1259_9c1aaf3758$16(Audioplayer_1577264673_09ea4f1259_9c1aaf3758 _this, AudioItem _anon) {
        this.this$0 = _this;
        this.item = _anon;
    }
    
    @Override
    public void onStatus(MediaStatus _status) {
        // The status is passed to the outer player together with the item this listener was
        // created for.
        Audioplayer_1577264673_09ea4f1259_9c1aaf3758.access$3300(this.this$0, this.item, _status);
    }
    
    @Override
    public void onError(String _title, int _errorCode) {
        // Only codes -1 and -3 record the title. All other codes are ignored.
        switch (_errorCode) {
            case -1:
            case -3:
                this.this$0.lastErrorTitle = _title;
                break;
        }
    }
}
