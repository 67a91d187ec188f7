/*
 * Builds an immutable set of five text fields from raw track bytes, by passing them to mp3agic's
 * ID3v2TagFactory and reading the resulting tag's getters.
 */
package com.seltatec.qiara;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * A track's details, read from the ID3v2 tag at the start of its data. A field the tag lacks is
 * empty.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;
    final String title;
    final String lyrics;

    /**
     * @throws NoSuchTagException if the data starts with no ID3v2 tag
     * @throws UnsupportedTagException if the tag's version can't be read
     * @throws InvalidDataException if the tag is damaged
     */
    TrackInfo(byte[] data) throws NoSuchTagException, UnsupportedTagException, InvalidDataException
    {
        // Exceptions from the factory pass straight out, so no TrackInfo is created for data whose
        // tag cannot be read.
        ID3v2 tag = ID3v2TagFactory.createTag(data);

        artist = text(tag.getArtist());
        album = text(tag.getAlbum());
        year = text(tag.getYear());
        title = text(tag.getTitle());
        lyrics = text(tag.getLyrics());
    }

    private static String text(String value)
    {
        // Turns a null from a getter into an empty string, so every field is non-null.
        return (value != null) ? value : "";
    }
}
