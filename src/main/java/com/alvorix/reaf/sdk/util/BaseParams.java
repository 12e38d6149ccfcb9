/*
 * The fields every check-in request carries. Subclasses flatten them into the form fields of
 * their request with toMap; buildHash gives the request's checkin_token.
 */
package com.alvorix.reaf.sdk.util;

import com.alvorix.reaf.sdk.net.CheckinTokenGenerator;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseParams implements Serializable {

    private String mediumId;
    private String cuid;
    private String mid;
    private String shopId;
    private String onetimeToken;
    private String gip;
    private String pip;
    private String fpid;

    public String getMediumId() { return mediumId; }
    public void setMediumId(String mediumId) { this.mediumId = mediumId; }
    public String getCuid() { return cuid; }
    public void setCuid(String cuid) { this.cuid = cuid; }
    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getShopId() { return shopId; }
    public void setShopId(String shopId) { this.shopId = shopId; }
    public String getOnetimeToken() { return onetimeToken; }
    public void setOnetimeToken(String onetimeToken) { this.onetimeToken = onetimeToken; }
    public String getGip() { return gip; }
    public void setGip(String gip) { this.gip = gip; }
    public String getPip() { return pip; }
    public void setPip(String pip) { this.pip = pip; }
    public String getFpid() { return fpid; }
    public void setFpid(String fpid) { this.fpid = fpid; }

    /** The checkin_token of the medium and user, made as for the /beacon request. */
    public String buildHash() {
        return CheckinTokenGenerator.generate(mediumId, cuid, "YOUR_CHECKIN_KEY", "YOUR_CHECKIN_SALT");
    }

    public abstract Map toMap();
}
