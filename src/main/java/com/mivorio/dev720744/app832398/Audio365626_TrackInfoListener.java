package com.mivorio.dev720744.app832398;

final class Audio365626_TrackInfoListener implements TrackInfoCallback {

    Audio365626_TrackInfoListener(Audio365626 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void metadataReceived(TrackMetadata _info) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        activity.removeDialog(3);
        Audio365626.access$5300(activity);
        activity.infoTitle = item.title;
        if (_info != null) {
            activity.infoArtist = _info.artist;
            activity.infoAlbum = _info.album;
            activity.infoYear = _info.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio365626.access$5100(activity);
        // Set before showDialog(2) so the dialog is built with the flag already true.
        activity.showingTrackInfo = true;
        Audio365626.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio365626 activity;
    final AudioItem item;
}
