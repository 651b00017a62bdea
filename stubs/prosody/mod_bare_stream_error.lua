-- Part of the XMPP server stand-in: a stream error carries its condition alone, the form Smack 3.2.1 reads
-- (Smack 3.2.1 names a stream error after its last child, so prosody's following <text/> would hide "conflict").
module:hook("pre-session-close", function(event)
	if type(event.reason) == "table" and event.reason.condition then
		event.reason = event.reason.condition;
	end
end);
