package com.belrorix.mp3videoconverter.bean;

import java.util.List;

/**
 * A found video: its site, file name and the formats it can be downloaded in.
 */
public class VideoInfo {
    private String website;
    private String videoname;
    private List<UrlInfo> urlInfos;

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getVideoname() {
        return videoname;
    }

    public void setVideoname(String videoname) {
        this.videoname = videoname;
    }

    public List<UrlInfo> getUrlInfos() {
        return urlInfos;
    }

    public void setUrlInfos(List<UrlInfo> urlInfos) {
        this.urlInfos = urlInfos;
    }
}
