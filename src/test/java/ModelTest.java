/*
 * Checks Inventory and Assets directly, without starting a game. Drug stacks merge by drug id and
 * are removed once emptied. Equipping changes defense by exactly the previewed amount. Weapons
 * appear as candidates under only one of two argument pairs. Experience carries over into the next
 * level, and drug healing follows its data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the party, equipment and shop panels rest on. */
public class ModelTest {

	@Test
	public void drugStacksGrowAndGoWhenEmptied() {
		Inventory bag = new Inventory();
		// Drug 0 is added twice, 2 then 3, and merges into one stack of 5; drug 5 keeps its own
		// stack, so two stacks in all.
		bag.addItem(0, 2);
		bag.addItem(5, 1);
		bag.addItem(0, 3);
		assertEquals(2, bag.consumables.length);
		assertEquals(5, bag.consumables[0].slot);
		assertEquals("金疮药", bag.consumables[0].name);
		// removeConsumable answers false while the stack survives (5 − 4 leaves 1) and true when
		// it empties it; the next stack then moves to index 0, and removing the last one leaves
		// consumables null, not empty.
		assertFalse(bag.removeConsumable(0, 4));
		assertEquals(1, bag.consumables[0].slot);
		assertTrue(bag.removeConsumable(0, 1));
		assertEquals(5, bag.consumables[0].drugId);
		assertTrue(bag.removeConsumable(0, 1));
		assertNull(bag.consumables);
	}

	@Test
	public void equippingShowsItsPreviewAndTakingOffRestoresTheStats() {
		Assets party = new Assets();
		party.inventory.addEquipment(0, 2, 1);
		int defense = party.getDefense(0);
		int preview = party.previewDefense(0, 1, 0, 2);
		assertTrue(preview > defense);
		party.loadCandidates(1, 0);
		assertEquals(1, party.candidates.length);
		party.equip(0, 1, party.candidateIds[0][0], party.candidateIds[0][1]);
		assertEquals(preview, party.getDefense(0));
		assertEquals("青布衣", party.equipped[party.getEquipRow(0)][1].name);
		assertEquals(preview, party.previewDefense(0, 1, 0, 2));
		// -1, -1 takes the item off, and defense must return to exactly its value before
		// equipping.
		party.equip(0, 1, -1, -1);
		assertEquals(defense, party.getDefense(0));
	}

	@Test
	public void weaponsFitOnlyTheirJob() {
		Assets party = new Assets();
		party.inventory.addEquipment(28, 0, 1);
		party.loadCandidates(0, 0);
		// The same weapon gives a null candidate list under the first pair of arguments and comes
		// first under the second.
		assertNull(party.candidates);
		party.loadCandidates(0, 1);
		assertEquals(28, party.candidateIds[0][0]);
	}

	@Test
	public void experienceRaisesTheLevelAndRefillsHp() {
		Assets party = new Assets();
		int maxHp = party.getMaxHp(0);
		party.setHp(0, 1);
		// From level 1, 250 experience gives level 2 with 150 left over, so the first level costs
		// 100; hp is also refilled to the new maximum.
		party.gainExp(0, 250);
		assertEquals(2, party.getLevel(0));
		assertEquals(150, party.getExp(0));
		assertTrue(party.getMaxHp(0) > maxHp);
		assertEquals(party.getMaxHp(0), party.getHp(0));
	}

	@Test
	public void aDrugHealsAndRevivesByItsData() {
		Assets party = new Assets();
		party.setHp(0, 10);
		party.applyDrug(0, new DrugData(0, 1));
		// Drug 0 heals 30% of max hp plus 20, in integer maths; with a max of 100, hp 10 becomes
		// 10 + 30 + 20 = 60.
		assertEquals(10 + party.getMaxHp(0) * 30 / 100 + 20, party.getHp(0));
		party.setHp(0, 0);
		party.applyDrug(0, new DrugData(8, 1));
		assertEquals(party.getMaxHp(0), party.getHp(0));
	}
}
