package com.fennolor.kidsunited;

final class Audioplayer_1577264673_09ea4f1259_9c1aaf3758$18 implements Runnable {
    final Audioplayer_1577264673_09ea4f1259_9c1aaf3758 this$0;
    final AudioItem item;
    
    Audioplayer_1577264673_09ea4f1259_9c1aaf3758$18(Audioplayer_1577264673_09ea4f1259_9c1aaf3758 _this, AudioItem _anon) {
        this.this$0 = _this;
        this.item = _anon;
    }
    
    @Override
    public void run() {
        // Fallback with no track info: only the item's title and description are kept. Unlike the
        // callback path, access$5500 runs here before the fields are filled.
        this.this$0.removeDialog(3);
        Audioplayer_1577264673_09ea4f1259_9c1aaf3758.access$5300(this.this$0);
        Audioplayer_1577264673_09ea4f1259_9c1aaf3758.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audioplayer_1577264673_09ea4f1259_9c1aaf3758.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
