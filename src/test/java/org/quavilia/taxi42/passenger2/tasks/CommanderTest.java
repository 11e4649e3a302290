/*
 * Checks that each Commander method builds its server command as pipe-separated key=value pairs,
 * led by d, p and v taken from DriverInfo. is supplies that fixed prefix, so each case states only
 * the pairs that follow it. The second test covers optional values that are dropped when null,
 * empty or blank.
 */
package org.quavilia.taxi42.passenger2.tasks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.quavilia.taxi42.passenger2.models.DriverInfo;

public class CommanderTest {

	/**
	 * These three values become d, p and v in every command.
	 */
	private static final DriverInfo D = new DriverInfo("1237", "p1237", "2.1");

	private static void is(String pairs, String command) {
		assertEquals("d=1237|p=p1237|v=2.1|" + pairs, command);
	}

	@Test
	public void everyCommandWithCredentialsFirst() {
		// Floats are written with a decimal point, so 10f appears as 10.0, and true appears as
		// ap=1.
		is("c=loc|lat=55.5|lon=86.1|spd=10.0|crs=90.0|ap=1|aad=2.5", Commander.sendLocation(55.5, 86.1, 10f, 90f, true, 2.5f, D));
		// This overload writes speed but no course, unlike sendLocation.
		is("c=state|lat=55.5|lon=86.1|spd=3.0|ap=0|aad=1.5", Commander.retrieveDriverState(55.5, 86.1, 3, false, 1.5, D));
		// The short overload sends no coordinates, only ap and aad.
		is("c=state|ap=1|aad=3.0", Commander.retrieveDriverState(true, 3, D));
		is("c=state", Commander.singleRetrieveDriverState(D));
		is("c=state|lat=55.5|lon=86.1|ap=1", Commander.singleRetrieveDriverState(55.5, 86.1, true, D));
		is("c=on|stid=2", Commander.driverOn(2, D));
		is("c=off", Commander.driverOff(D));
		is("c=plc|plid=7", Commander.setPlace(7, D));
		is("c=stt|stid=7", Commander.setDriverState(7, D));
		is("c=ostt|stid=3", Commander.setOrderState(3, D));
		is("c=places", Commander.retrievePlaces(D));
		is("c=dc", Commander.retrieveDcCounts(D));
		is("c=counts", Commander.retrieveCounts(D));
		is("c=l99", Commander.retrieveOtherSos(D));
		is("c=rfp", Commander.resetFixedPrice(D));
		is("c=problems", Commander.retrieveProblems(D));
		is("c=st", Commander.retrieveStatistics(D));
		is("c=rejects", Commander.retrieveRejects(D));
		is("c=eo|stid=1|pr=250|mode=2|stand=60000|distance=4.5", Commander.endOrder(1, 250, 2, 60000, 4.5, D));
		is("c=ao|atime=10", Commander.acceptOrder(10, D));
		is("c=ro|rid=4", Commander.rejectOrder(4, D));
		is("c=dc|plid=7", Commander.retrieveDistributedCalls(7, D));
		// The place-id overload sends the same dc command as retrieveDistributedCalls; only the
		// coordinate overload uses dcnear.
		is("c=dc|plid=8", Commander.retrieveNearDistributedCalls(8, D));
		is("c=dcnear|lat=55.5|lon=86.1", Commander.retrieveNearDistributedCalls(55.5, 86.1, D));
		is("c=dcadv", Commander.retrieveAdvDistributedCalls(D));
		is("c=to|cid=12|atime=15", Commander.takeOrder(12, 15, D));
		is("c=trnsfr|rcn=1238|sum=100", Commander.transferMoney("1238", 100, D));
		is("c=trnsfrb|rcn=1238|sum=20", Commander.transferBonus("1238", 20, D));
		is("c=cm", Commander.addDriverCallRequest(D));
		is("c=ccl", Commander.addDriverClientRequest(D));
		is("c=99", Commander.sos(D));
		is("c=c99", Commander.cancelSos(D));
		// The push id is placed ahead of c, right after the fixed prefix.
		is("pushid=reg-1|c=tax-params", Commander.retrieveTaximeterParamsWithPushId("reg-1", D));
		is("c=tax-params", Commander.retrieveTaximeterParams(D));
		is("c=price-addons", Commander.retrieveOrderPriceAddons(D));
		// The addon ids are joined with commas.
		is("c=set-price-addons|price-addons=3,7", Commander.setOrderPriceAddons(new int[] { 3, 7 }, D));
		// The long time value is written in full.
		is("c=ms|at=30000|lt=1700000000000", Commander.sendManualStand(30000, 1700000000000L, D));
		is("c=btb|sum=50", Commander.bonusesToBill(50, D));
		is("c=pbp", Commander.retrievePriorityBuyParams(D));
		is("c=pb", Commander.buyPriority(D));
		is("c=reqs", Commander.retrieveDriverRequests(D));
		is("c=req|id=2|r=Нужен бензин", Commander.addDriverRequest(2, "Нужен бензин", D));
		is("c=cartypes", Commander.retrieveCarTypes(D));
		is("c=carclasses", Commander.retrieveCarClasses(D));
		is("c=cargotypes", Commander.retrieveCargoTypes(D));
		is("c=sntfs", Commander.retrieveSoundNotifications(D));
		is("c=antfs", Commander.retrieveAnnouncements(D));
		is("c=acqb", Commander.retrieveAcquiringBindings(D));
		// sum is written as a double, so 150.5 stays 150.5, and 100 in the next test becomes
		// 100.0.
		is("c=stacqp|uid=u1|sum=150.5", Commander.startAcquiringPayment(D, "u1", 150.5));
	}

	@Test
	public void optionalPairsLeftOut() {
		// A null or empty addon array leaves out the price-addons pair entirely.
		is("c=set-price-addons", Commander.setOrderPriceAddons(null, D));
		is("c=set-price-addons", Commander.setOrderPriceAddons(new int[0], D));
		// A blank or null remark drops the r pair, but a non-blank remark is sent untrimmed,
		// spaces included.
		is("c=req|id=2", Commander.addDriverRequest(2, "  ", D));
		is("c=req|id=2", Commander.addDriverRequest(2, null, D));
		is("c=req|id=2|r= a ", Commander.addDriverRequest(2, " a ", D));
		// An empty or null uid drops the uid pair.
		is("c=stacqp|sum=100.0", Commander.startAcquiringPayment(D, "", 100));
		is("c=stacqp|sum=100.0", Commander.startAcquiringPayment(D, null, 100));
		// A null push id is not dropped; it is written as the text null.
		is("pushid=null|c=tax-params", Commander.retrieveTaximeterParamsWithPushId(null, D));
	}
}
