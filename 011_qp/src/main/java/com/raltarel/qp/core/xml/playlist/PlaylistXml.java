/*
 * JAXB root element playlist with id, name and modification time as attributes and its contents
 * inside a playlistContents wrapper. It travels through XmlUtil as an XmlUtil.Xml. The contents
 * can be set as a whole or appended one at a time.
 */
package com.raltarel.qp.core.xml.playlist;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "playlist")
public class PlaylistXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private Integer id;

    @XmlAttribute(name = "name")
    private String name;

    /**
     * Kept as given text; no date parsing happens here.
     */
    @XmlAttribute(name = "modifyTime")
    private String modifyTime;

    /**
     * Written as a playlistContents wrapper around repeated playlistContent elements. A null list
     * omits the wrapper, and an empty list writes an empty one.
     */
    @XmlElementWrapper(name = "playlistContents")
    @XmlElement(name = "playlistContent")
    private List<PlaylistContentXml> playlistContents;

    public PlaylistXml() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<PlaylistContentXml> getPlaylistContents() {
        return playlistContents;
    }

    public void setPlaylistContents(List<PlaylistContentXml> playlistContents) {
        this.playlistContents = playlistContents;
    }

    /**
     * Creates an ArrayList on the first add; otherwise it appends to whatever list was set, which
     * must then support add.
     */
    public void addPlaylistContent(PlaylistContentXml playlistContent) {
        if (playlistContents == null) {
            playlistContents = new ArrayList<PlaylistContentXml>();
        }
        playlistContents.add(playlistContent);
    }
}
