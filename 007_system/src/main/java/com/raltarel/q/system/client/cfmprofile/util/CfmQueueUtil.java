package com.raltarel.q.system.client.cfmprofile.util;

import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.qp.common.shared.domain.NumberSequenceUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CfmQueueUtil {

	/**
	 * Creates a unique queue-name, given a wanted name and a list of already used names.
	 * @param wantedName Preferred name
	 * @param usedNames List of names that may not be chosen
	 * @return A unique name, like wantedName and then perhaps a number if wantedName is
	 * already used.
	 */
	public static String generateUniqueName(String wantedName, Set<String> usedNames) {
		// The name is trimmed before the check, and any numeric suffix goes on the trimmed name.
		wantedName = wantedName.trim();
		if (!usedNames.contains(wantedName)) {
			return wantedName;
		} else {
			// Numbering starts at 2: if "Queue" and "Queue 2" are used, the result is "Queue 3".
			int i = 2;
			String name;
			do {
				name = wantedName + " " + i++;
			} while (usedNames.contains(name));
			return name;
		}
	}

	public static boolean isSequenceFree(List<QueueUI> queues, QueueUI queueToExclude, String prefix,
			NumberSequenceUI sequence) {
		boolean free = true;
		for (QueueUI queue : queues) {
			if (!queue.equals(queueToExclude)) {
				if (prefix.equals(queue.getLetter())) {
					// Ranges are inclusive at both ends: 1–500 clashes with 500–999 but not with
					// 501–1000. Only queues with the same letter are compared.
					boolean endsBefore = sequence.getEnd() < queue.getSequenceStart();
					boolean startsAfter = sequence.getStart() > queue.getSequenceEnd();

					if (!(endsBefore || startsAfter)) {
						free = false;
					}
				}
			}
		}
		return free;
	}

	/**
	 * If possible, generate a sequence for the next queue to be created.
	 * Rules: Sequences will have length 500. No sequence may start before
	 * 00001. No sequence may end after 99999.
	 * 
	 * Also generates a letter code for the sequence.
	 */
	public static void generateUniqueSequence(QueueUI queue, List<QueueUI> queues) {
		Map<String, List<NumberSequenceUI>> sequences = createUsedSequences(queues, queue);
		for (char letter = 'A'; letter <= 'Z'; letter++) {
			// Candidate ranges run from previous + 1 to previous + 500, so an unused letter gets
			// 1–500.
			int previous = 0;
			List<NumberSequenceUI> seqs = sequences.get(Character.toString(letter));
			if (seqs == null) {
				populateWithSequence(queue, letter, previous);
				break;
			} else {

				Collections.sort(seqs);
				for (NumberSequenceUI nextSeq : seqs) {
					int end = previous + 500;
					// A gap is used only if the new range ends before the next start. With 1–500
					// and 1200–1700 used, 501–1000 is chosen.
					if (end < nextSeq.getStart()) {
						populateWithSequence(queue, letter, previous);
						break;
					} else {
						previous = nextSeq.getEnd();
					}
				}
				// Otherwise the range goes after the last used one and must end by 99999. After
				// 99499, the range 99500–99999 still fits.
				if (previous + 500 <= 99999) {
					populateWithSequence(queue, letter, previous);
					break;
				}
			}
		}
		// Couldn't find any usable sequence
		if (queue.getLetter() == null) {
			// Fallback when every letter A–Z is full. It only applies if the queue had no letter
			// on entry.
			populateWithSequence(queue, '#', 0);
		}
	}

	private static Map<String, List<NumberSequenceUI>> createUsedSequences(List<QueueUI> queues, QueueUI queueToExclude) {
		// Queues without a letter, and the excluded queue, take no range.
		Map<String, List<NumberSequenceUI>> usedSequences = new TreeMap<String, List<NumberSequenceUI>>();
		for (QueueUI queue : queues) {
			if (!queue.equals(queueToExclude) && queue.getLetter() != null) {
				List<NumberSequenceUI> seqs = usedSequences.get(queue.getLetter());
				if (seqs == null) {
					seqs = new ArrayList<NumberSequenceUI>();
					usedSequences.put(queue.getLetter(), seqs);
				}
				seqs.add(new NumberSequenceUI(queue.getSequenceStart(), queue.getSequenceEnd()));
			}
		}
		return usedSequences;
	}

	private static void populateWithSequence(QueueUI queue, char letter, int previous) {
		queue.setLetter(Character.toString(letter));
		queue.setSequenceStart(previous + 1);
		queue.setSequenceEnd(previous + 500);
	}

}
