package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One purchase: what was bought (the whole item, buyType 1, or some of its parts, items), the
 * price or team-buy price, when it was bought and the period it is valid in (times in seconds;
 * endTime 9999999999 is a period without end).
 */
public class PurchaseRecord implements Serializable {

    public String name;

    public int buyType;

    public ArrayList<String> items = new ArrayList<>();

    public double price;

    /** 1: bought in a team buy. */
    public int teamBuy;

    /** 1: the team buy got its members. */
    public int teamBuyState;

    public int teamBuyMemberCount;

    public int teamBuyJoinedCount;

    public long teamBuyEndTime;

    public double teamBuyPrice;

    public Goods goods = new Goods();

    public long buyTime;

    public long startTime;

    public long endTime;

    public boolean valid;

    public boolean isTeamBuy() {
        return teamBuy == 1;
    }

    public boolean isTeamBuySuccess() {
        return teamBuyState == 1;
    }

    /** The goods bought: its id, type and how it was had (1: by an activation code). */
    public static class Goods implements Serializable {

        public int id;

        public int type;

        public int activation;

        public boolean isActivation() {
            return activation == 1;
        }
    }
}
