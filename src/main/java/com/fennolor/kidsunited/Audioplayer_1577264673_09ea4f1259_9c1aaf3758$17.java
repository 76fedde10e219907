package com.fennolor.kidsunited;

final class Audioplayer_1577264673_09ea4f1259_9c1aaf3758$17 implements TrackInfoCallback {
    final Audioplayer_1577264673_09ea4f1259_9c1aaf3758 this$0;
    final AudioItem item;
    
    Audioplayer_1577264673_09ea4f1259_9c1aaf3758$17(Audioplayer_1577264673_09ea4f1259_9c1aaf3758 _this, AudioItem _anon) {
        this.this$0 = _this;
        this.item = _anon;
    }
    
    /**
     * All track fields are filled before trackInfoReady is set and dialog 2 is shown. A null
     * result leaves artist, album and year empty. The comment is always cleared.
     */
    @Override
    public void onTrackInfo(TrackInfo _trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1577264673_09ea4f1259_9c1aaf3758.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        if (_trackInfo != null) {
            this.this$0.trackInfoArtist = _trackInfo.artist;
            this.this$0.trackInfoAlbum = _trackInfo.album;
            this.this$0.trackInfoYear = _trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audioplayer_1577264673_09ea4f1259_9c1aaf3758.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        Audioplayer_1577264673_09ea4f1259_9c1aaf3758.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
