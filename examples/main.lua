-- An app's main.lua: writes a small file, then finds an external folder and copies the file there.
local fm = require "plugin.cnkFileManager"

local function show(event)
	local keys = {}
	for k in pairs(event) do keys[#keys + 1] = k end
	table.sort(keys)
	for _, k in ipairs(keys) do print(event.name .. "." .. k .. " = " .. tostring(event[k])) end
end

local file = io.open(system.pathForFile("hello.txt", system.DocumentsDirectory), "w")
file:write("Hello from cnkFileManager\n")
file:close()

fm.getExternalPath{
	mainFolder = "saves", subFolder = "today",
	listener = function(event)
		show(event)
		-- The copy starts once the first call has answered, so the permission dialog is asked once.
		fm.copyFileToExternalStorage{
			file = { { filename = "hello.txt", baseDir = system.DocumentsDirectory } },
			mainFolder = "saves", subFolder = "today", newFileName = "copy.txt",
			listener = function(copied)
				show(copied)
				if copied.errorCode == "0" then
					local copy = io.open(copied.destPath .. "/" .. copied.destFileName, "r")
					print("the copy reads: " .. copy:read("*a"))
					copy:close()
				end
			end,
		}
	end,
}
