package kd.bos.mc.entity;

import java.util.Date;

/**
 * Fields of entity mc_grayversion (one gray release of a product in an environment); each field is
 * named as the entity field.
 */
public class GrayVersionEntity {

    private long id;
    private long envid;
    private String prodnum;
    private String prodname;
    private String prodver;
    private String displayname;
    private String appgroup;
    private String appids;
    private String state;
    private long updateid;
    private String dcids;
    private String tenantnumbs;
    private boolean allappgray;
    private Date createtime;
    private Date modifytime;
}
