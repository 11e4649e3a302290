/*
 * Checks Parser against hand-built server replies. A driver State arrives as pipe-separated
 * key=value pairs, and the lists of distributed calls, price addons, announcements and card
 * bindings arrive as id=key$value#key$value entries. The cases pin both the mapped fields and the
 * failure modes: which inputs give null, which entries are skipped, and which throw
 * NumberFormatException or an index error. Any change to the parsing must keep these outcomes.
 */
package org.quavilia.taxi42.passenger2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.quavilia.taxi42.common.AcquiringBinding;
import org.quavilia.taxi42.common.CreditMode;
import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.common.Notification;
import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.passenger2.models.State;

public class ParserTest {

	@Test
	public void stateWithEveryField() {
		// Every state key appears once, and the trailing unknown=1 must be ignored rather than
		// fail the parse.
		State s = Parser.parseState("st=4|pln=2|pln2=3|pl=Центр|r=подъезд 2|cr=0|t=100|wt=200|rp=150|dc=5|cmsk=6|has99=1|m99=0"
				+ "|balance=12.5|plto=Вокзал|lat=55.1|lon=86.2|dlat=55.3|dlon=86.4|price-addons=3,7|b-balance=20|bns=4|m=Привет"
				+ "|crg=Диван|ctid=11|cclid=12|ctpid=13|anncnt=9|unknown=1");
		assertEquals(4, s.getState());
		assertEquals(2, s.getPlaceNum());
		assertEquals(3, s.getPlaceNum2());
		assertEquals("Центр", s.getPlace());
		assertEquals("подъезд 2", s.getRemark());
		assertTrue(s.isCredit());
		assertEquals(100, s.getTime());
		assertEquals(200, s.getWorkTime());
		assertEquals(150, s.getRecommendedPrice());
		assertEquals(5, s.getDistributedCallsCount());
		assertEquals(6, s.getCommandMask());
		assertTrue(s.isHas99());
		assertFalse(s.isMy99());
		assertEquals(12.5f, s.getBalance(), 0);
		assertEquals("Вокзал", s.getPlaceTo());
		assertEquals(55.1, s.getLat(), 0);
		assertEquals(86.2, s.getLon(), 0);
		assertEquals(55.3, s.getDestLat(), 0);
		assertEquals(86.4, s.getDestLon(), 0);
		// price-addons is a comma list turned into an int array, so 3,7 becomes {3, 7}.
		assertArrayEquals(new int[] { 3, 7 }, s.getPriceAddons());
		assertEquals(20, s.getBonusBalance());
		assertEquals(4, s.getBonuses());
		assertEquals("Привет", s.getMessage());
		assertEquals("Диван", s.getCargo());
		assertEquals(11, s.getCargoId());
		assertEquals(12, s.getCargoCarClassId());
		assertEquals(13, s.getCargoCarTypeId());
		assertEquals(9, s.getNewAnnouncementsCount());
	}

	@Test
	public void otherAnswersAndMalformedNumbers() {
		// An empty price-addons value gives a null array, not an empty one, and a missing cr means
		// no credit.
		State s = Parser.parseState("st=2|price-addons=");
		assertNull(s.getPriceAddons());
		assertFalse(s.isCredit());
		// A reply with the same kind of pairs but dc before st gives null, so key order matters to
		// parseState. Null input also gives null.
		assertNull(Parser.parseState("dc=1|st=2"));
		assertNull(Parser.parseState(null));
		// Numbers are parsed strictly: a comma decimal, a non-numeric state or an empty item
		// between commas each throw instead of falling back to a default.
		assertThrows(NumberFormatException.class, () -> Parser.parseState("st=2|balance=1,5"));
		assertThrows(NumberFormatException.class, () -> Parser.parseState("st=x"));
		assertThrows(NumberFormatException.class, () -> Parser.parseState("st=4|price-addons=3,,7"));
		// A count list is recognised only when it begins with the -1 entry, so the same entries in
		// reverse order fail the check.
		assertTrue(Parser.isDistributedCounts("-1=3|7=1") && !Parser.isDistributedCounts("7=1|-1=3"));
		// A call list is recognised by the dcm key in its entry.
		assertTrue(Parser.isDcList("5=dcm$0") && !Parser.isDcList("5=distance$1"));
		assertTrue(Parser.hasTaximeterParams("st=2|tax-free-distance=3") && !Parser.hasTaximeterParams("st=2"));
		// A later duplicate overwrites an earlier one (x ends as 2), and only the first = splits
		// key from value (a gives b=c). An empty value stays an empty string.
		Map<String, String> params = Parser.parseParams("x=1|a=b=c|x=2|e=");
		assertEquals("b=c", params.get("a"));
		assertEquals("2", params.get("x"));
		assertEquals("", params.get("e"));
		// A trailing separator leaves an empty pair, which throws instead of being skipped.
		assertThrows(StringIndexOutOfBoundsException.class, () -> Parser.parseParams("a=1|"));
		Map<String, String> list = new HashMap<>();
		// An empty list string adds nothing. The second call uses $ between key and value and #
		// between entries, adding k and k2 for a size of 2.
		Parser.parseList("", list);
		Parser.parseList("k$v#k2$v2", list, "$", "#");
		assertEquals("v2", list.get("k2"));
		assertEquals(2, list.size());
	}

	@Test
	public void callListInOrderWithFieldsAndDefaults() {
		List<DistributedCall> calls = new ArrayList<>();
		// The first call fills every field. The second and third carry only distance and cr, to
		// show the defaults and the three credit modes.
		Parser.parseDistributedCalls("5=twn$Юрга#str$Весенняя#h$5#f$12#e$2#r$звонить#tax$1#rush$1#t$123#cr$2#plid$7#distance$1.5"
				+ "#dstr$Мира#dh$9#pr$300#lat$55.1#lon$86.1#dlat$55.2#dlon$86.2#call-state$2#bns$10#crg$Шкаф#ctid$4#ctpid$6#op$50#dcm$1"
				+ "|3=distance$0.2#cr$1|8=distance$0#cr$9#tax$0", calls);
		assertEquals(3, calls.size());
		DistributedCall c = calls.get(0);
		assertEquals(5, c.getId());
		assertEquals("Юрга|Весенняя|5|12|2|звонить|Мира|9|Шкаф", String.join("|", c.getTown(), c.getStreet(), c.getHouse(), c.getFlat(),
				c.getEntry(), c.getRemark(), c.getDestStreet(), c.getDestHouse(), c.getCargo()));
		assertTrue(c.isTax() && c.isRush());
		assertEquals(123, c.getDt());
		// cr maps to the credit mode: 2 gives NO_TICKET, 1 gives TICKET, and another value, here
		// 9, gives NONE.
		assertEquals(CreditMode.NO_TICKET, c.getCreditMode());
		assertEquals(7, c.getPlaceId());
		assertEquals(1.5, c.getDistance(), 1e-6);
		assertEquals(300, c.getPrice());
		assertEquals(55.1, c.getLat(), 0);
		assertEquals(86.1, c.getLon(), 0);
		assertEquals(55.2, c.getDestLat(), 0);
		assertEquals(86.2, c.getDestLon(), 0);
		assertEquals(2, c.getState());
		assertEquals(10, c.getBonuses());
		assertEquals(4, c.getCargoTypeId());
		assertEquals(6, c.getCargoCarTypeId());
		assertEquals(50, c.getOverprice());
		DistributedCall d = calls.get(1);
		assertEquals(3, d.getId());
		assertEquals(CreditMode.TICKET, d.getCreditMode());
		// Absent text fields stay null and absent numbers stay 0, as the sum of four fields below
		// shows.
		assertNull(d.getTown());
		assertNull(d.getStreet());
		assertFalse(d.isTax() || d.isRush());
		assertEquals(0, d.getPrice() + d.getPlaceId() + d.getBonuses() + d.getOverprice());
		assertEquals(CreditMode.NONE, calls.get(2).getCreditMode());
		// Parsing id 5 again into the filled list leaves the count at 3.
		Parser.parseDistributedCalls("5=distance$1", calls);
		assertEquals(3, calls.size());
		// A call without distance throws NullPointerException, and a non-numeric id throws
		// NumberFormatException.
		assertThrows(NullPointerException.class, () -> Parser.parseDistributedCalls("5=dcm$1", new ArrayList<>()));
		assertThrows(NumberFormatException.class, () -> Parser.parseDistributedCalls("x=dcm$1#distance$1", new ArrayList<>()));
	}

	@Test
	public void addonsAnnouncementsAndBindings() {
		List<OrderPriceAddon> addons = new ArrayList<>();
		// Entries keep the reply's order, not id order, so 9 comes before 1.
		Parser.parseOrderPriceAddons("9=name$Приоритет#value$50#editable$1|1=name$Далеко#value$30#editable$0", addons);
		assertEquals(2, addons.size());
		assertEquals(9, addons.get(0).getId());
		assertEquals("Приоритет", addons.get(0).getName());
		assertEquals(50, addons.get(0).getValue());
		assertTrue(addons.get(0).isDriverEditable());
		// editable$1 sets only driver editability; client editability stays false.
		assertFalse(addons.get(1).isDriverEditable() || addons.get(0).isClientEditable());
		assertEquals(30, addons.get(1).getValue());
		// An addon without value throws.
		assertThrows(NumberFormatException.class, () -> Parser.parseOrderPriceAddons("1=name$x", new ArrayList<>()));

		List<Notification> news = new ArrayList<>();
		// Entry 4, whose dt uses another layout, is left out. Entry 6 has no dt and is kept with a
		// null date, so the list ends with two entries.
		Parser.parseAnnouncements("3=from$Диспетчер#m$Дороги#dt$01.02.2024 10:30#rd$1|4=from$X#m$Y#dt$2024-02-01|6=from$Z#m$W", news);
		assertEquals(2, news.size());
		Notification n = news.get(0);
		assertEquals(3, n.getId());
		assertEquals("Диспетчер", n.getFrom());
		assertEquals("Дороги", n.getMessage());
		assertEquals("01.02.2024 10:30", new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(n.getCreationDate()));
		// rd$1 marks the announcement as processed; without rd it stays unprocessed.
		assertTrue(n.isProcessed());
		assertEquals(6, news.get(1).getId());
		assertNull(news.get(1).getCreationDate());
		assertFalse(news.get(1).isProcessed());

		List<AcquiringBinding> bindings = new ArrayList<>();
		// Binding keys need not be numeric, and a missing ed leaves the expiry null.
		Parser.parseAcquiringBindings("a=uid$u1#mp$4111**11#ed$12/25|b=uid$u2#mp$5500**22", bindings);
		assertEquals(2, bindings.size());
		assertEquals("u1 4111**11 12/25", bindings.get(0).getBindingId() + " " + bindings.get(0).getMaskedPan() + " " + bindings.get(0).getExpiryDate());
		assertEquals("u2", bindings.get(1).getBindingId());
		assertNull(bindings.get(1).getExpiryDate());
		// A null string adds nothing and leaves the earlier entries in place.
		Parser.parseAcquiringBindings(null, bindings);
		assertEquals(2, bindings.size());
	}
}
