/*
 * Maps an object ID and sub-index pair, and in a few cases the payload bytes too, to a concrete
 * BasePayload subclass by asking each candidate class's static matcher in a fixed sequence. The
 * first matcher that accepts wins, and its constructor receives the raw payload bytes. When no
 * matcher accepts, an EmptyPayload is returned, which GetListResponseConfirmedItem treats as a
 * parse failure.
 */
package com.syvalio.canip.factory.impl;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.AckPayload;
import com.syvalio.canip.payload.AckPayload2;
import com.syvalio.canip.payload.ApDeviceTypePayload;
import com.syvalio.canip.payload.ApSettingsPayload;
import com.syvalio.canip.payload.ApStatusPayload;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.BooleanPayload;
import com.syvalio.canip.payload.ByteCodePayload;
import com.syvalio.canip.payload.ByteValuePayload;
import com.syvalio.canip.payload.ChannelMapPayload;
import com.syvalio.canip.payload.CommandPayload;
import com.syvalio.canip.payload.ConfigPayload;
import com.syvalio.canip.payload.ConnectedDevicesInformationPayload;
import com.syvalio.canip.payload.DataBlockPayload;
import com.syvalio.canip.payload.DeviceIdentityPayload;
import com.syvalio.canip.payload.DeviceInfoPayload;
import com.syvalio.canip.payload.DeviceInfoPayload2;
import com.syvalio.canip.payload.DeviceNamePayload;
import com.syvalio.canip.payload.EmptyPayload;
import com.syvalio.canip.payload.ExtendedInfoPayload;
import com.syvalio.canip.payload.ExtendedStringPayload;
import com.syvalio.canip.payload.FixedStringPayload;
import com.syvalio.canip.payload.FlagUnsigned32Payload;
import com.syvalio.canip.payload.HeaderPayload;
import com.syvalio.canip.payload.LevelPayload;
import com.syvalio.canip.payload.LoginPayload;
import com.syvalio.canip.payload.ModePayload;
import com.syvalio.canip.payload.NakPayload;
import com.syvalio.canip.payload.NamedAccountPayload;
import com.syvalio.canip.payload.NamedBytePayload;
import com.syvalio.canip.payload.SettingPayload;
import com.syvalio.canip.payload.SingleBytePayload;
import com.syvalio.canip.payload.SoftwareUrlPayload;
import com.syvalio.canip.payload.StatusPayload;
import com.syvalio.canip.payload.TimestampPayload;
import com.syvalio.canip.payload.TrendingNodeIdPayload;
import com.syvalio.canip.payload.TrendingTwoPartPayload;
import com.syvalio.canip.payload.Unsigned16Payload;
import com.syvalio.canip.payload.Unsigned32ReadPayload;
import com.syvalio.canip.payload.Unsigned32WritePayload;
import com.syvalio.canip.payload.VersionPayload;
import com.syvalio.canip.payload.WordPayload;
import com.syvalio.canip.payload.ZoneDiscoveryPayload;

/**
 * Holds no fields; DefaultMessageFactory creates one as its initial payload factory, and the same
 * instance serves every message that factory builds.
 */
public class DefaultPayloadFactory implements PayloadFactory {
	/**
	 * Never returns null: every branch assigns a newly constructed payload, and EmptyPayload is
	 * the final fallback. The payload array goes to the chosen constructor as given; this method
	 * makes no copy of it.
	 */
	@Override
	public BasePayload create(short objectID, byte subIndex, byte[] payload) {
		// Assigned exactly once by the chain below. A new payload type is added by inserting
		// another else-if ahead of the closing else, at the position that gives it the right
		// priority.
		BasePayload result;
		// Order matters: the chain stops at the first accepting matcher, so if two matchers ever
		// accept the same key, the earlier one decides the type. For example, AckPayload2 is tried
		// before AckPayload and DeviceIdentityPayload before DeviceInfoPayload. Most matchers look
		// only at objectID and subIndex. TrendingTwoPartPayload, FixedStringPayload and
		// ExtendedStringPayload.matches2 also receive the payload bytes, so for them the choice
		// may depend on content. ChannelMapPayload is the only constructor that is also given the
		// objectID.
		if (DeviceIdentityPayload.matchesType(objectID, subIndex))
			result = new DeviceIdentityPayload(payload);
		else if (DeviceInfoPayload.matchesType(objectID, subIndex))
			result = new DeviceInfoPayload(payload);
		else if (SoftwareUrlPayload.matchesType(objectID, subIndex))
			result = new SoftwareUrlPayload(payload);
		else if (DeviceNamePayload.matchesType(objectID, subIndex))
			result = new DeviceNamePayload(payload);
		else if (HeaderPayload.matchesType(objectID, subIndex))
			result = new HeaderPayload(payload);
		else if (NamedBytePayload.matchesType(objectID, subIndex))
			result = new NamedBytePayload(payload);
		else if (DeviceInfoPayload2.matches(objectID, subIndex))
			result = new DeviceInfoPayload2(payload);

		else if (NamedAccountPayload.matches(objectID, subIndex))
			result = new NamedAccountPayload(payload);
		else if (Unsigned32ReadPayload.matches(objectID, subIndex))
			result = new Unsigned32ReadPayload(payload);
		else if (NakPayload.matchesType(objectID, subIndex))
			result = new NakPayload(payload);

		else if (ConnectedDevicesInformationPayload.matches(objectID, subIndex))
			result = new ConnectedDevicesInformationPayload(payload);
		else if (ExtendedInfoPayload.matchesType(objectID, subIndex))
			result = new ExtendedInfoPayload(payload);
		else if (ApDeviceTypePayload.matches(objectID, subIndex))
			result = new ApDeviceTypePayload(payload);

		else if (Unsigned16Payload.matches(objectID, subIndex))
			result = new Unsigned16Payload(payload);
		else if (Unsigned32WritePayload.matches(objectID, subIndex))
			result = new Unsigned32WritePayload(payload);
		else if (LoginPayload.matchesType(objectID, subIndex))
			result = new LoginPayload(payload);
		else if (VersionPayload.matches(objectID, subIndex))
			result = new VersionPayload(payload);
		else if (ModePayload.matches(objectID, subIndex))
			result = new ModePayload(payload);
		else if (ZoneDiscoveryPayload.matches(objectID, subIndex))
			result = new ZoneDiscoveryPayload(payload);
		else if (BooleanPayload.matchesType(objectID, subIndex))
			result = new BooleanPayload(payload);
		else if (ConfigPayload.matchesType(objectID, subIndex))
			result = new ConfigPayload(payload);
		else if (FlagUnsigned32Payload.matches(objectID, subIndex))
			result = new FlagUnsigned32Payload(payload);
		else if (ByteCodePayload.matches(objectID, subIndex))
			result = new ByteCodePayload(payload);
		else if (ApStatusPayload.matches(objectID, subIndex))
			result = new ApStatusPayload(payload);
		else if (ApSettingsPayload.matches(objectID, subIndex))
			result = new ApSettingsPayload(payload);
		else if (ByteValuePayload.matches(objectID, subIndex))
			result = new ByteValuePayload(payload);
		else if (SingleBytePayload.matchesType(objectID, subIndex))
			result = new SingleBytePayload(payload);
		else if (ChannelMapPayload.matchesType(objectID, subIndex))
			result = new ChannelMapPayload(payload, objectID);
		else if (WordPayload.matchesType(objectID, subIndex))
			result = new WordPayload(payload);
		else if (TimestampPayload.matchesType(objectID, subIndex))
			result = new TimestampPayload(payload);
		else if (AckPayload2.matchesHeader(objectID, subIndex))
			result = new AckPayload2(payload);
		else if (AckPayload.matchesType(objectID, subIndex))
			result = new AckPayload(payload);
		else if (SettingPayload.matchesType(objectID, subIndex))
			result = new SettingPayload(payload);
		else if (DataBlockPayload.matchesType(objectID, subIndex))
			result = new DataBlockPayload(payload);
		else if (StatusPayload.matchesType(objectID, subIndex))
			result = new StatusPayload(payload);
		else if (TrendingNodeIdPayload.matches(objectID, subIndex))
			result = new TrendingNodeIdPayload(payload);
		else if (TrendingTwoPartPayload.matches(objectID, subIndex, payload))
			result = new TrendingTwoPartPayload(payload);
		else if (FixedStringPayload.matches(objectID, subIndex, payload))
			result = new FixedStringPayload(payload);
		else if (ExtendedStringPayload.matches2(objectID, subIndex, payload))
			result = new ExtendedStringPayload(payload);
		else if (LevelPayload.matches(objectID, subIndex))
			result = new LevelPayload(payload);

		else if (CommandPayload.matches(objectID, subIndex))
			result = new CommandPayload(payload);
		else
			result = new EmptyPayload();

		// An unknown key cannot be detected by a null check; callers must test for EmptyPayload
		// instead.
		return result;
	}
}
