-- Stand-in for the app's XMPP server (the maker's server can't be had here): Debian's prosody on
-- localhost only. stubs/start-servers.sh copies this file into the data folder, replacing @DATA@.
-- Accounts are <user id>@localhost with the user's current token as password, made by the backend
-- stand-in through prosodyctl.

pidfile = "@DATA@/prosody/prosody.pid"
data_path = "@DATA@/prosody/data"
log = { info = "@DATA@/prosody/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false
authentication = "internal_plain"
storage = "internal"
admin_interfaces = { }

modules_enabled = {
    "roster"; "saslauth"; "disco"; "carbons"; "blocklist"; "offline"; "ping"; "mam";
}
modules_disabled = { "s2s"; "tls"; "http"; "admin_shell"; }
archive_expires_after = "1w"

VirtualHost "localhost"
