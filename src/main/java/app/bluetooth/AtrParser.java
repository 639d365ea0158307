/*
 * Decodes a smart-card Answer-To-Reset held in atr and derives link settings from it. parseAtr
 * checks the initial character, the XOR check byte and the length, then reads the interface bytes
 * group by group. It picks clock and bit-rate indices that fit the transport's timeout and baud
 * rate, sets transport.state, and fills the T=1 parameters and flag bits. reset clears all parsed
 * state, including protocolState.ptsType, which parseAtr reads to choose its indices. Callers must
 * set atr before calling parseAtr.
 */
package app.bluetooth;

import app.card.PpsParameters;

import java.util.Locale;

public final class AtrParser {
	/**
	 * Indexed by protocolState.ptsType, so parseAtr fails with an index error for any ptsType
	 * outside 0 to 2.
	 */
	public static final String[] ptsTypeNames = {
		"PTS_TYPE_DEFAULT",
		"PTS_TYPE_OPTIMAL",
		"PTS_TYPE_USER"
	};

	/**
	 * Indexed by Fl, the high nibble of TA1; diFactors is indexed by Dl, the low nibble. Zero
	 * entries mark values that parseAtr rejects.
	 */
	public static final int[] clockRates = {372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0};
	public static final int[] diFactors  = {0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0};

	public final ProtocolState transport;
	public final Counter ppsParams = new Counter();
	public final T1Params t1Params = new T1Params(); /* T=1 parameters */

	/* Protocol related information */
	public final PpsParameters protocolState = new PpsParameters();  /* Protocol state */
	public boolean directConvention;               /* TRUE if the initial character is 3F */
	public byte[] atr;                             /* Raw ATR bytes */
	public int clockIndex;                         /* Fl value */
	public int bitRateIndex;                       /* Dl value */
	public int guardTime;
	public int flags;
	public int waitIndex;

	public AtrParser(final ProtocolState transport) {
		this.transport = transport;
	}

	/**
	 * Reset protocol related information
	 */
	public void reset() {
		this.directConvention = false;
		this.atr = null;
		this.clockIndex = 0;
		this.bitRateIndex = 0;
		this.guardTime = 0;
		this.flags = 0;
		this.waitIndex = 0;
		this.ppsParams.value = 0;
		this.t1Params.ifsc = 0;
		this.t1Params.cwi = 0;
		this.t1Params.bwi = 0;
		this.t1Params.edc = 0;
		// Clearing ptsType means the next parse uses the fixed Fl = 1, Dl = 1 path unless the
		// caller sets ptsType again.
		this.protocolState.ptsType = 0;
		this.protocolState.clockIndex = 0;
		this.protocolState.bitRateIndex = 0;
		this.protocolState.timeout = 0;
		this.protocolState.maxRate = 0;
	}

	/**
	 * Throws CardException2 for a malformed ATR, and IllegalArgumentException when caller-set
	 * protocolState indices hit a zero table entry.
	 */
	public void parseAtr() throws CardException2 {
		int ti;                          /* Historical bytes length */
		// Slot k holds the byte of interface group k+1; absent bytes keep zero or the defaults set
		// below.
		final byte[] t = new byte[4];             /* TAx */
		final byte[] u = new byte[4];             /* TBx */
		final byte[] x = new byte[4];             /* TCx */
		final byte[] w = new byte[4];             /* TDx */
		int tdx;                         /* TDx value */
		byte y;                          /* Y(i) */
		int i;                           /* Interface group index */
		int pos;                         /* Position index */
		int len;                         /* ATR length */
		int pcount;                      /* Protocol count */
		int protocols;                   /* Bitmap of protocols */
		int is_specific;                 /* Specific mode */
		int temp;                        /* Temp. variable */
		int bitmask;                     /* Bit mask */
		int divisor;
		int checksum;                    /* Checksum */
		byte[] hb;                       /* History bytes */
		int etu;
		int defaultValue;
		String ptsTypeName;

		if (this.atr == null) {
			throw new CardException2("ATR is null");
		}

		len = this.atr.length;

		/* If the ATR length less than the minimum length, throw. */
		if (len < 2) {
			throw new CardException2("ATR is too short (Min. length is 2)");
		}

		/* Verify initial character. */
		tdx = this.atr[0];
		if (tdx != 0x3b && tdx != 0x3f) {
			final String message = String.format(Locale.US,
				"Initial character %02X of ATR is invalid", this.atr[0]);
			throw new CardException2(message);
		}
		this.directConvention = tdx == 0x3f;

		/* Calculate checksum */
		checksum = 0;
		// XORs every byte after the initial one, including the trailing check byte, so a valid ATR
		// yields 0; for example, 0x11, 0x22 and check byte 0x33 give 0.
		for (i = 0; i < len - 1; i++) {
			checksum ^= this.atr[i + 1];
		}

		this.flags = 0;
		// TA1 = 0x11 yields Fl = 1 and Dl = 1 when the card sends no TA1.
		t[0] = 0x11;
		u[0] = 0x25;
		x[1] = 0x0a;

		/* Get the format byte T0 */
		tdx = this.atr[1];
		// The low nibble of T0 is the count of historical bytes; the high nibble flags TA1 to TD1.
		ti = tdx & 0x0f;
		tdx = tdx & 0xf0;

		/* Decode rest of information */
		pos = 2;
		// len now counts bytes not yet consumed; a truncated ATR still advances pos and len, so it
		// ends negative or mismatched.
		len -= 2;
		protocols = 0;
		pcount = 0;
		is_specific = 0;
		for (i = 0; i < 4; i++) {
			if ((tdx & 0x10) != 0) {
				// A TA2 byte turns on specific mode.
				if (i == 1) {
					is_specific = 1;
				}
				if (pos < this.atr.length) {
					t[i] = this.atr[pos];
				}
				pos++;
				len--;
			}

			if ((tdx & 0x20) != 0) {
				if (pos < this.atr.length) {
					u[i] = this.atr[pos];
				}
				pos++;
				len--;
			}

			if ((tdx & 0x40) != 0) {
				if (pos < this.atr.length) {
					x[i] = this.atr[pos];
				}
				pos++;
				len--;
			}

			if ((tdx & 0x80) == 0) {
				break;
			}
			if (pos < this.atr.length) {
				y = this.atr[pos];
				// The low nibble of TDi names a protocol T; the high nibble flags the bytes of the
				// next group.
				w[i] = (byte)(y & 0x0F);
				tdx = y & 0xF0;
			}
			pos++;
			len--;

			/* Keep track of the number of protocol */
			bitmask = (1 << w[i]);
			if ((bitmask & protocols) == 0) {
				pcount++;
			}
			protocols |= bitmask;
		}

		/* Subtract the checksum out of len */
		if ((protocols & (~0x00000001)) != 0) {
			len--;
			if (checksum != 0) {
				throw new CardException2("ATR checksum is invalid");
			}
		}

		/* Check the ATR length */
		if ((len < 0) || (len != ti)) {
			throw new CardException2("ATR length is inconsistent");
		}

		/* Copy the historical bytes */
		hb = new byte[ti];
		System.arraycopy(this.atr, pos, hb, 0, ti);

		/* Initialize */
		this.clockIndex  = (t[0] & 0xf0) >> 4;
		this.bitRateIndex = t[0] & 0x0f;
		this.guardTime  = x[0] & 0xff;

		if ((clockRates[this.clockIndex] == 0) || diFactors[this.bitRateIndex] == 0) {
			final String message = String.format(Locale.US,
				"Fl = %02X or Dl = %02X invalid", this.clockIndex, this.bitRateIndex);
			throw new CardException2(message);
		}

		defaultValue = ReaderDefaults.DEFAULT_VALUE;

		// Copied on every parse; a zero timeout makes the etu division throw ArithmeticException.
		this.protocolState.timeout = this.transport.timeoutMs;

		// ptsType 0 forces indices 1/1, ptsType 1 starts from the card's Fl and Dl, and other
		// values keep whatever the caller stored.
		if (this.protocolState.ptsType == 0) {
			/* Use Fl = 1 and Dl = 1 */
			this.protocolState.clockIndex  = 1;
			this.protocolState.bitRateIndex = 1;
			this.protocolState.maxRate = this.transport.maxFrameSize;
		} else {
			if (this.protocolState.ptsType == 1) {
				this.protocolState.clockIndex  = clockIndex;
			}
			if (this.protocolState.clockIndex < 0x00
				|| this.protocolState.clockIndex > 0x0f
				|| clockRates[this.protocolState.clockIndex] == 0) {
				final String message = String.format(Locale.US, "Fl = %02X invalid", this.protocolState.clockIndex);
				throw new IllegalArgumentException(message);
			}

			// The inner loop lowers Dl until the rate fits baudRate. If no Dl above 1 fits, the
			// next lower Fl index is tried, with Dl restored from the card when ptsType is 1.
			do {
				if (this.protocolState.ptsType == 1) {
					this.protocolState.bitRateIndex = bitRateIndex;
				}
				if ((this.protocolState.bitRateIndex < 0x00)
					|| (this.protocolState.bitRateIndex > 0x0f)
					|| (diFactors[this.protocolState.bitRateIndex] == 0)) {
					final String message = String.format(Locale.US, "Dl = %02X invalid", this.protocolState.bitRateIndex);
					throw new IllegalArgumentException(message);
				}

				this.protocolState.maxRate = 0;
				/* Lower Dl until the resulting rate fits the transport */
				do {
					if (this.protocolState.bitRateIndex <= 0x01) {
						break;
					}
					if (clockRates[this.protocolState.clockIndex] != 0
						&& diFactors[this.protocolState.bitRateIndex] != 0) {
						// For timeout 4, D = 4 (Dl 3) and F = 372 (Fl 1), this gives 16000 / 372 =
						// 43.
						temp = this.protocolState.timeout * 1000
							* diFactors[this.protocolState.bitRateIndex]
							/ clockRates[this.protocolState.clockIndex];
						if (temp <= this.transport.baudRate) {
							this.protocolState.maxRate = temp;
							break;
						}
					}
					this.protocolState.bitRateIndex--;
				}
				while (true);

				// Reaching Fl = 1 (or a card's Fl = 0) and Dl = 1 ends the search with the
				// transport's frame size as maxRate.
				if (this.protocolState.clockIndex <= 1
					&& this.protocolState.bitRateIndex == 1) {
					this.protocolState.maxRate = this.transport.maxFrameSize;
					break;
				}

				if (this.protocolState.maxRate != 0) {
					break;
				}

				this.protocolState.clockIndex--;
			}
			while (this.protocolState.maxRate == 0);
		}

		// For Fl = 1, Dl = 1 and timeout 4: 372000000 / 4000 + 1 = 93001.
		etu = clockRates[this.protocolState.clockIndex] * 1000000
			/ (diFactors[this.protocolState.bitRateIndex] * this.protocolState.timeout * 1000) + 1;

		ptsTypeName = ptsTypeNames[this.protocolState.ptsType];
		defaultValue = ReaderDefaults.DEFAULT_VALUE;

		/* Choose the transport state from the protocols found */
		if ((is_specific != 0) || (pcount <= 1 && this.clockIndex == 1 && this.bitRateIndex == 1)) {
			this.transport.state = 6;
		} else {
			this.transport.state = 5;
		}

		/* TD1 indicates T=0 */
		if (w[0] == 0) {
			this.flags = this.flags | 0x00000001;
			// Holds TC2, or 0x0a when the card sent none.
			ppsParams.value = (x[1] & 0xff);
			if (this.protocolState.bitRateIndex > 0x00 && this.protocolState.bitRateIndex < 0x06) {
				for (i = this.protocolState.bitRateIndex - 0x01; i > 0; i--) {
				}
			} else {
				temp = (x[1] & 0xff) * 960 * etu;
				divisor = 1;
				for (i = this.protocolState.bitRateIndex - 0x01; i > 0; i--) {
					divisor *= 2;
				}
				temp = temp / divisor;
			}
		}

		if ((protocols & 0x00000002) != 0) {
			/* Find the group after the TDx bytes that indicate T=1 */
			i = 0;
			// Finds the first group whose TD names T=1, then skips later T=1 groups. For TD1 T=0
			// and TD2 T=1, i ends at 2, so TA3, TB3 and TC3 are used.
			do {
				if (i >= 4) {
					break;
				}
				if (w[i] == 1) {
					break;
				}
				i++;
			}
			while (true);

			do {
				if ((i >= 4) || (w[i] != 1)) {
					break;
				}
				i++;
			}
			while (true);

			// Thrown when a T=1 TD is the fourth group, leaving no group after it.
			if (i >= 4) {
				throw new CardException2("T=1 specific data not found");
			}

			/* Set protocol information flag */
			this.flags = this.flags | 0x00000002;

			/* Ifsc = 32 if none was sent */
			this.t1Params.ifsc = t[i] & 0xff;
			if (this.t1Params.ifsc == 0x00) {
				this.t1Params.ifsc = 32;
			}

			/* Cwi = 13 if none was sent */
			temp = u[i] & 0xf;

			if (temp == 0) {
				this.t1Params.cwi = 13;
			} else {
				this.t1Params.cwi = temp;
			}

			/* Bwi = 4 if none was sent */
			temp = (u[i] & 0xf0) >> 4;
			if (temp == 0) {
				this.t1Params.bwi = 4;
			} else {
				this.t1Params.bwi = temp;
			}

			/* Check EDC type if any */
			this.t1Params.edc = x[i] & 0x01;

			for (temp = this.t1Params.cwi; temp > 0; temp--) {
			}
			for (temp = this.t1Params.bwi; temp > 0; temp--) {
			}

			defaultValue = ReaderDefaults.DEFAULT_VALUE;
		}
		// With TA2 present, the low nibble of TA2 is a shift count, e.g. TA2 = 0x01 gives 2;
		// otherwise the current flags value is copied.
		if (this.transport.state == 6) {
			if (is_specific != 0)
				waitIndex = 1 << (t[1] & 0xF);
			else
				waitIndex = flags;
		}

		// Set on every successful parse, beside bit 0x1 for T=0 and bit 0x2 for T=1.
		this.flags = this.flags | 0x00010000;
	}
}
