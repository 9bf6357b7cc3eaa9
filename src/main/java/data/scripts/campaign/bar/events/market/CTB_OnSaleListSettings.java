/*
 * Builds, for one market, four placeholder people and records which trade type (commodity, weapon
 * or special item) the list is for. The constructor creates the placeholders, adds them to the
 * market's comm directory and then calls init.
 */
package data.scripts.campaign.bar.events.market;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.util.Misc;

import data.scripts.campaign.bar.events.CTBBarShopEvent;

import java.util.Random;

public class CTB_OnSaleListSettings {

    private final PersonAPI Commodity1;
    private final PersonAPI Commodity2;
    private final PersonAPI Commodity3;
    private final PersonAPI Commodity4;
    private final MarketAPI market;

    private CTBBarShopEvent.TradeType Onsale;

    /**
     * The market must be non-null, since its comm directory is used right away; each new instance
     * adds four more people to that directory.
     */
    public CTB_OnSaleListSettings(MarketAPI market,CTBBarShopEvent.TradeType OnSaleType) {
        this.market = market;
        this.Commodity1 = createPersonNull();
        this.Commodity2 = createPersonNull();
        this.Commodity3 = createPersonNull();
        this.Commodity4 = createPersonNull();
        market.getCommDirectory().addPerson(Commodity1);
        market.getCommDirectory().addPerson(Commodity2);
        market.getCommDirectory().addPerson(Commodity3);
        market.getCommDirectory().addPerson(Commodity4);
        // init runs last, so the placeholders already exist and are registered when the trade type
        // is stored.
        this.init(OnSaleType);
    }

    public void reSet(){

    }

    private void init(CTBBarShopEvent.TradeType OnSaleType){
        this.Onsale = OnSaleType;
        if(OnSaleType == CTBBarShopEvent.TradeType.Commodity){

        }else if(OnSaleType == CTBBarShopEvent.TradeType.Weapon){

        }else if(OnSaleType == CTBBarShopEvent.TradeType.SpecialItem){

        }
    }

    private PersonAPI createPersonNull() {
        // Each call seeds a fresh Random from Misc.random, so each placeholder is generated on its
        // own; the person comes from the independent faction as female, and then its first and
        // last name, rank and post are set to empty.
        PersonAPI ps = Global.getSector().getFaction(Factions.INDEPENDENT).createRandomPerson(FullName.Gender.FEMALE, new Random(Misc.random.nextLong()));
        ps.getName().setFirst("");
        ps.getName().setLast("");
        ps.setRankId("");
        ps.setPostId("");
        return ps;
    }

    private class cmdts{
        private final PersonAPI ps;
        private boolean show_on_list;

        public cmdts(PersonAPI ps){this.ps = ps;}
    }
}
