/*
 * A word record whose fields are read lazily from the JSON text in the inherited content field and
 * cached after the first read. Each getter returns its field if it is non-null. Otherwise it
 * parses content once into json and reads its key. On any error it stores an empty value, so later
 * calls don't retry. Null or empty content gives null, which isn't cached, so it is checked again
 * on each call. getSoundFile instead turns the embedded sound into a file in the files directory,
 * named from entityId, and reuses that file when it already exists.
 */
package com.cyrinex.wikileitner;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.cyrinex.ByteCodec;

public final class WordEntry extends EntityRecord
{
    private String definition;
    private String persian;
    private String pronunciation;
    private String syllabus;
    private String lesson;
    private String id;
    private String[] examples;
    private File soundFile;

    /**
     * Parsed at most once from content and shared by every getter.
     */
    JSONObject json;

    /**
     * Returns null when content is null. A parse error is passed to the caller's catch.
     */
    private JSONObject getJson() throws JSONException
    {
        if (json == null && content != null)
            json = new JSONObject(content);
        return json;
    }

    public final String getDefinition()
    {
        // Only null counts as not cached, so an empty string stored by an earlier failure is
        // returned without parsing again.
        if (definition != null)
            return definition;
        try
        {
            if (content != null && !content.equals(""))
            {
                JSONObject j = getJson();
                // Example: content {"definition":"to leave"} returns and caches "to leave". A
                // missing key throws JSONException, and "" is cached.
                if (j != null) definition = j.getString("definition");
            }
            else definition = null;
        }
        catch (Exception e) {definition = ""; e.printStackTrace();}
        return definition;
    }

    public final String getPersian()
    {
        if (persian != null)
            return persian;
        try
        {
            if (content != null && !content.equals(""))
            {
                JSONObject j = getJson();
                if (j != null) persian = j.getString("persian");
            }
            else persian = null;
        }
        catch (Exception e) {persian = ""; e.printStackTrace();}
        return persian;
    }

    public final String getPronunciation()
    {
        if (pronunciation != null)
            return pronunciation;
        try
        {
            if (content != null && !content.equals(""))
            {
                JSONObject j = getJson();
                if (j != null) pronunciation = j.getString("pronunciation");
            }
            else pronunciation = null;
        }
        catch (Exception e) {pronunciation = ""; e.printStackTrace();}
        return pronunciation;
    }

    public final String getSyllabus()
    {
        if (syllabus != null)
            return syllabus;
        try
        {
            if (content != null && !content.equals(""))
            {
                JSONObject j = getJson();
                if (j != null) syllabus = j.getString("syllabus");
            }
            else syllabus = null;
        }
        catch (Exception e) {syllabus = ""; e.printStackTrace();}
        return syllabus;
    }

    public final String getLesson()
    {
        if (lesson != null)
            return lesson;
        try
        {
            if (content != null && !content.equals(""))
            {
                JSONObject j = getJson();
                if (j != null) lesson = j.getString("lesson");
            }
            else lesson = null;
        }
        catch (Exception e) {lesson = ""; e.printStackTrace();}
        return lesson;
    }

    /**
     * Follows the same caching rules as the other getters, including "" after a failed read.
     */
    public final String getId()
    {
        if (id != null)
            return id;
        try
        {
            if (content != null && !content.equals(""))
            {
                JSONObject j = getJson();
                if (j != null)
                    id = j.getString("id");
            }
            else id = null;
        }
        catch (Exception e) {id = ""; e.printStackTrace();}
        return id;
    }

    public final String[] getExamples()
    {
        if (examples != null)
            return examples;
        try
        {
            if (content != null && !content.equals(""))
            {
                JSONObject j = getJson();
                // Examples are stored as one newline-separated string, so "a\nb" gives two
                // entries. A failure caches an empty array.
                if (j != null) examples = j.getString("examples").split("\n");
            }
            else examples = null;
        }
        catch (Exception e) {examples = new String[0]; e.printStackTrace();}
        return examples;
    }

    /**
     * An existing <entityId>Sound.mp3 is returned without reading content. Otherwise the "sound"
     * value is passed through ByteCodec.decode and written to that file.
     */
    public final File getSoundFile()
    {
        if (soundFile != null)
            return soundFile;

        // The field is set before the existence check, so a null result comes only from the
        // branches below.
        soundFile = new File(App.getFilesDirPath(), entityId+"Sound.mp3");
        if (!soundFile.exists())
        {
            try
            {
                if (content != null && !content.equals(""))
                {
                    JSONObject j = getJson();
                    if (j != null)
                    {
                        String soundData = j.getString("sound");
                        if (soundData != null && !soundData.equals(""))
                        {
                            byte[] soundBytes = ByteCodec.decode(soundData);
                            FileOutputStream fs = new FileOutputStream(soundFile);
                            // finally closes the stream even when the write throws.
                            try {fs.write(soundBytes);}
                            finally {fs.close();}
                        }
                        else soundFile = null;
                    }
                }
                else soundFile = null;
            }
            // A file left half written is deleted, so it is not taken for the cached sound later.
            catch (Exception e) {if (soundFile != null) soundFile.delete(); soundFile = null; e.printStackTrace();}
        }
        return soundFile;
    }
}
