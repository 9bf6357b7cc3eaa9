/*
 * Keeps one intel entry about a fleet's whereabouts, stored as a singleton in the memory of the
 * person returned by CjyToolClass.getCharaGamma(). Other code reports positions through
 * updateFleetLocation. That method derives a state from which of the two endpoints are null and
 * can push an update and re-add the intel. The list text comes from genCurrentInfoText2. The
 * description comes from genCurrentInfoText, which also rebuilds the arrow and location returned
 * to the map. Until a description is built after an update, the map still shows the previous
 * route.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CTBShopFleetIntel extends BaseIntelPlugin {

	/**
	 * The first call creates the intel, stores it under "$CTBShopFleetIntelInstance" and registers
	 * it with the intel manager; later calls return the stored object, so only replacing or
	 * clearing that memory entry yields a new instance.
	 */
	public static CTBShopFleetIntel getInstance() {
		if (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().contains("$CTBShopFleetIntelInstance")) {
			return (CTBShopFleetIntel) CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().get("$CTBShopFleetIntelInstance");
		} else {
			CTBShopFleetIntel intel = new CTBShopFleetIntel();
			CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().set("$CTBShopFleetIntelInstance", intel);
			Global.getSector().getIntelManager().addIntel(intel);
			return intel;
		}
	}

	// Removed once this is no longer the stored instance
	public boolean shouldRemoveIntel() {
		return (CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().get("$CTBShopFleetIntelInstance") != this);
	}

	@Override
	protected void advanceImpl(float amount) {

	}

	@Override
	public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
		genCurrentInfoText2(info, getTitleColor(mode), 0f);
		addBulletPoints(info, mode);
	}

	private void genCurrentInfoText2(TooltipMakerAPI info, Color color, float pad) {
		// List-view text only; unlike genCurrentInfoText it changes neither arrows nor map
		// location, and DEFAULT falls into the final branch.
		if (state == fleetState.ERROR) {
			info.addPara(getName(), color, pad);
			info.addPara("-异常错误", color, pad);
		} else if (state == fleetState.IN_MARKET) {
			info.addPara(getName(), color, pad);
			Color entityColor = Misc.getTextColor();
			if (to.getFaction() != null) entityColor = to.getFaction().getBaseUIColor();
			info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_04", false), pad, entityColor, to.getName());

		} else if (state == fleetState.TRAVELING) {

			info.addPara(getName() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_07", false), color, pad);

			Color fromColor = Misc.getTextColor();
			if (from.getFaction() != null) fromColor = from.getFaction().getBaseUIColor();
			info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_02", false), pad, fromColor, from.getName());

			Color entityColor = Misc.getTextColor();
			if (to.getFaction() != null) entityColor = to.getFaction().getBaseUIColor();
			info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_03", false), pad, entityColor, to.getName());

		} else if (state == fleetState.UNKNOW || state == fleetState.UNKNOW_ATTACKED) {
			info.addPara(getName(), color, pad);
			info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_05", false), pad);

		} else {
			info.addPara(getName(), color, pad);
			info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_06", false), pad);
		}
	}

	@Override
	public String getSmallDescriptionTitle() {
		return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_01", false);
	}

	private enum fleetState {
		DEFAULT,
		UNKNOW,
		UNKNOW_ATTACKED,
		IN_MARKET,
		TRAVELING,
		ERROR
	}

	private fleetState state = fleetState.DEFAULT;

	private SectorEntityToken from, to;

	/**
	 * Only to set gives IN_MARKET, both set gives TRAVELING, both null gives UNKNOW or
	 * UNKNOW_ATTACKED depending on pirateAttacked, and only from set gives ERROR. Both endpoints
	 * are stored in every case, nulls included.
	 */
	public void updateFleetLocation(SectorEntityToken from, SectorEntityToken to, boolean pirateAttacked, boolean makeKnow) {
		this.from = from;
		this.to = to;

		if (from == null) {
			if (to != null) {
				state = fleetState.IN_MARKET;
			} else {
				if (pirateAttacked) state = fleetState.UNKNOW_ATTACKED;
				else state = fleetState.UNKNOW;
			}
		} else if (to != null) {
			state = fleetState.TRAVELING;
		} else {
			state = fleetState.ERROR;
		}

		// With makeKnow the player gets an update notice and the intel is re-added if the manager
		// no longer has it; without it the state changes silently.
		if (makeKnow) {
			sendUpdateIfPlayerHasIntel(null, null);
			if (!Global.getSector().getIntelManager().hasIntel(this))
				Global.getSector().getIntelManager().addIntel(this);
		}
	}

	/**
	 * The only place ArrowData and MapLocation change, so the map follows the state only after the
	 * description is shown; DEFAULT matches no branch and leaves both as they were.
	 */
	private void genCurrentInfoText(TooltipMakerAPI info, float pad) {
		if (state == fleetState.ERROR) {
			info.addPara("小卖部舰队行程出现异常 " + "出发点" + from + " 目的地：" + to, pad);
			ArrowData.clear();
			MapLocation = null;

		} else if (state == fleetState.IN_MARKET) {
			// The two %s values are the star system name and the destination name. They are
			// highlighted with the star's icon colour (if the system has a star) and the
			// destination faction's colour, falling back to the normal text colour.
			// setHighlightColors overrides the red given here.
			LabelAPI label = info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_08", false), pad, Color.red, to.getStarSystem().getName(), to.getName());

			Color starColor = Misc.getTextColor();
			Color entityColor = Misc.getTextColor();
			if (to.getStarSystem().getStar() != null) starColor = to.getStarSystem().getStar().getSpec().getIconColor();
			if (to.getFaction() != null) entityColor = to.getFaction().getBaseUIColor();
			label.setHighlightColors(new Color[]{starColor, entityColor});

			ArrowData.clear();
			MapLocation = to;

		} else if (state == fleetState.TRAVELING) {
			// Three highlights in argument order: origin faction colour, destination star colour,
			// destination faction colour.
			LabelAPI label = info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_09", false), pad, Color.red, from.getName(), to.getStarSystem().getName(), to.getName());

			Color fromColor = Misc.getTextColor();
			Color starColor = Misc.getTextColor();
			Color entityColor = Misc.getTextColor();
			if (from.getFaction() != null) fromColor = from.getFaction().getBaseUIColor();
			if (to.getStarSystem().getStar() != null) starColor = to.getStarSystem().getStar().getSpec().getIconColor();
			if (to.getFaction() != null) entityColor = to.getFaction().getBaseUIColor();
			label.setHighlightColors(new Color[]{fromColor, starColor, entityColor});

			// Cleared first so repeated descriptions never stack arrows; exactly one arrow from
			// origin to destination results.
			ArrowData.clear();
			IntelInfoPlugin.ArrowData data1 = new IntelInfoPlugin.ArrowData(from, to);
			ArrowData.add(data1);
			MapLocation = to;
		} else if (state == fleetState.UNKNOW || state == fleetState.UNKNOW_ATTACKED) {
			if (state == fleetState.UNKNOW) info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_10", false), pad);
			else info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_11", false), pad);

			ArrowData.clear();
			MapLocation = null;
		}
	}

	@Override
	public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
		float pad = 10f;
		// Two images side by side: the character's smiling portrait and the crest of that
		// character's faction.
		info.addImages(width, 80f, pad, pad * 2f,
				CjyToolClass.getCharaGamma().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE, ""),
						CjyToolClass.getCharaGamma().getPerson().getFaction().getCrest());
		genCurrentInfoText(info, pad);
		addBulletPoints(info, ListInfoMode.IN_DESC);
	}

	@Override
	public Set<String> getIntelTags(SectorMapAPI map) {
		Set<String> tags = super.getIntelTags(map);
		tags.add("Greda's Fleet");
		return tags;
	}

	/**
	 * The field shares its name with the nested ArrowData type, so the type is written as
	 * IntelInfoPlugin.ArrowData. The same list object is handed to the map every time.
	 */
	private final List<IntelInfoPlugin.ArrowData> ArrowData = new ArrayList<>();

	@Override
	public List<IntelInfoPlugin.ArrowData> getArrowData(SectorMapAPI map) {
		return ArrowData;
	}

	/**
	 * Null until a description is built in IN_MARKET or TRAVELING state, and reset to null for
	 * ERROR and the unknown states.
	 */
	private SectorEntityToken MapLocation = null;

	@Override
	public SectorEntityToken getMapLocation(SectorMapAPI map) {
		return MapLocation;
	}

	private final String Icon = "graphics/icons/intel/tradefleet_valuable.png";

	@Override
	public String getIcon() {
		return Icon;
	}

	@Override
	public String getName() {
		String name = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Shop_Fleet_Manager_01", false);
		// When ending or ended, the shared end text is appended after " -".
		if (isEnded() || isEnding()) {
			name += " -" + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End", false);
		}
		return name;
	}
}
