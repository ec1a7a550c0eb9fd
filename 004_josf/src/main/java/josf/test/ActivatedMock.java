package josf.test;

import lombok.Getter;

/** A mock active in a test context, with its hit count. */
@Getter
public class ActivatedMock {
	private String mockId;
	private int hits;

	public ActivatedMock(String mockId, int hits) {
		this.mockId = mockId;
		this.hits = hits;
	}

	public void addHit() {
		hits++;
	}
}
