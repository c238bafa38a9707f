#!/usr/bin/python3
"""Stand-in for USB devices: an umockdev testbed holding made-up devices, for machines with no USB
hardware. The real usb4java/libusb inside the command sees these devices as if they were plugged in.

Run it with Debian's Python (it needs GI) under umockdev-wrapper:

    umockdev-wrapper /usr/bin/python3 stubs/usb/testbed.py -- <command>

It runs <command> inside the testbed, answers the devices' usbdevfs ioctls from the DEVICES table
below and exits with the command's exit code. Lines `unplug NAME` and `plug NAME` written to the
FIFO named by USB_STANDIN_FIFO in the command's environment pull a device out and put it back.

A limit of umockdev 0.17: its preload keeps a 50-entry table of the device nodes a process opened,
where a failed open takes an entry for good, and aborts the process when the table is full. Each
probe of the broken device is such a failed open, so a process can probe it about 45 times.
"""
import errno
import os
import signal
import struct
import subprocess
import sys
import tempfile
import threading

import gi

gi.require_version('UMockdev', '1.0')
from gi.repository import GLib, UMockdev  # noqa: E402

VENDOR_ID = 0xcafe
BULK, INTERRUPT = 2, 3
VENDOR_CLASS = 0xff

# name -> its port on the root hub, product id, (manufacturer, product, serial) strings or None for
# a device with no string indexes, its one interface's class and endpoints (address, type), and its
# quirk: 'busy' refuses the claim of its interface, 'broken' has a node that can't be opened,
# 'quirky' stalls the language table and its serial string, and has a kernel driver bound to its
# interface until a handle detaches it.
DEVICES = {
    'arm': dict(port=4, product=0x0001, strings=('Stand-in Robotics', 'Arm Controller', 'ARM-0042'),
                interface_class=VENDOR_CLASS, endpoints=[(0x81, BULK), (0x02, BULK), (0x83, INTERRUPT)]),
    'sensor': dict(port=5, product=0x0002, strings=None,
                   interface_class=VENDOR_CLASS, endpoints=[(0x81, INTERRUPT)]),
    'busy': dict(port=6, product=0x0003, strings=('Stand-in Robotics', 'Busy Gripper', 'BUSY-0007'),
                 interface_class=VENDOR_CLASS, endpoints=[(0x81, BULK), (0x02, BULK)], quirk='busy'),
    'broken': dict(port=7, product=0x0004, strings=('Stand-in Robotics', 'Broken Camera', 'BRK-0009'),
                   interface_class=VENDOR_CLASS, endpoints=[(0x81, BULK)], quirk='broken'),
    'quirky': dict(port=3, product=0x0005, strings=('Stand-in Robotics', 'Quirky Scanner', 'QRK-0003'),
                   interface_class=VENDOR_CLASS, endpoints=[(0x81, BULK), (0x02, BULK)], quirk='quirky'),
}

PARENT = 'P: /devices/pci0000:00/0000:00:14.0\nE: SUBSYSTEM=pci\n'

# usbdevfs ioctl numbers (the same on x86-64 and Arm64).
SUBMITURB, DISCARDURB, REAPURB, REAPURBNDELAY = 0x8038550a, 0x550b, 0x4008550c, 0x4008550d
CLAIMINTERFACE, RELEASEINTERFACE, CLEAR_HALT = 0x8004550f, 0x80045510, 0x80045515
GET_CAPABILITIES, GETDRIVER = 0x8004551a, 0x41045508
USBFS_IOCTL, DISCONNECT = 0xc0105512, 0x5516  # an ioctl for the interface's driver; detaching it
URB_CONTROL = 2
LANGUAGE_TABLE = bytes([4, 3, 0x09, 0x04])  # English (United States)
# libusb prints this many times a second while a handle on a testbed device is open: an artefact of
# the emulated device nodes, dropped from the command's error output.
NOISE = b'cannot find handle for fd'


def descriptors(device):
    """The 18-byte device descriptor followed by the whole configuration descriptor."""
    string_indexes = (1, 2, 3) if device['strings'] else (0, 0, 0)
    device_descriptor = struct.pack('<BBHBBBBHHHBBBB', 18, 1, 0x0200, 0, 0, 0, 64, VENDOR_ID,
                                    device['product'], 0x0100, *string_indexes, 1)
    endpoints = b''.join(struct.pack('<BBBBHB', 7, 5, address, kind, 64, 1 if kind == INTERRUPT else 0)
                         for address, kind in device['endpoints'])
    interface = struct.pack('<BBBBBBBBB', 9, 4, 0, 0, len(device['endpoints']),
                            device['interface_class'], 0, 0, 0)
    total = 9 + len(interface) + len(endpoints)
    config = struct.pack('<BBHBBBBB', 9, 2, total, 1, 1, 0, 0x80, 50)
    return device_descriptor + config + interface + endpoints


def devnum(device):
    return device['port'] - 1


def syspath(device):
    return '/sys/devices/pci0000:00/0000:00:14.0/usb1/1-%d' % device['port']


def devnode(device):
    return '/dev/bus/usb/001/%03d' % devnum(device)


def record(device):
    """The umockdev-record block of one device; the broken device's node is made apart from it."""
    node = [] if device.get('quirk') == 'broken' else ['N: ' + devnode(device)[len('/dev/'):]]
    return '\n'.join(['P: ' + syspath(device)[len('/sys'):]] + node + [
        'E: SUBSYSTEM=usb',
        'E: DEVTYPE=usb_device',
        'E: BUSNUM=001',
        'E: DEVNUM=%03d' % devnum(device),
        'E: DEVNAME=' + devnode(device),
        'A: busnum=1',
        'A: devnum=%d' % devnum(device),
        'A: speed=480',
        'A: bConfigurationValue=1',
        'H: descriptors=' + descriptors(device).hex().upper(),
    ]) + '\n'


class DeviceHandler(UMockdev.IoctlBase):
    """Answers the usbdevfs ioctls of one plugged-in device from its DEVICES entry."""

    def __init__(self, device):
        super().__init__()
        self.device = device
        self.completed = []  # submitted URBs waiting to be reaped
        self.gone = False
        self.pending = []  # IN URBs waiting for data, until they are discarded
        self.loopback = b''  # data of the last OUT transfer, returned by the IN transfers that follow
        self.driver_bound = device.get('quirk') == 'quirky'

    def do_handle_ioctl(self, client):
        request, arg = client.get_request(), client.get_arg()
        if self.gone:  # unplugged while a handle stays open, as usbfs answers then
            client.complete(-1, errno.ENODEV)
            return True
        if request == SUBMITURB:
            self.submit(arg.resolve(0, 56))
        elif request in (REAPURB, REAPURBNDELAY):
            if not self.completed:
                client.complete(-1, errno.EAGAIN)
                return True
            arg.resolve(0, 8).set_ptr(0, self.completed.pop(0))
        elif request == CLAIMINTERFACE and (self.device.get('quirk') == 'busy' or self.driver_bound):
            client.complete(-1, errno.EBUSY)
            return True
        elif request == USBFS_IOCTL:
            _, code = struct.unpack_from('<ii', bytes(arg.resolve(0, 16).retrieve()))
            self.driver_bound = self.driver_bound and code != DISCONNECT
        elif request == GET_CAPABILITIES:
            arg.resolve(0, 4).update(0, struct.pack('<I', 0))
        elif request == GETDRIVER:
            if not self.driver_bound:
                client.complete(-1, errno.ENODATA)
                return True
            arg.resolve(0, 260).update(4, b'standin\0')
        elif request == DISCARDURB:
            address = struct.unpack('<Q', bytes(arg.retrieve()))[0]
            urb = next((urb for urb in self.pending if urb.client_addr == address), None)
            if urb is None:
                client.complete(-1, errno.EINVAL)
                return True
            self.pending.remove(urb)
            urb.update(4, struct.pack('<i', -errno.ENOENT))
            self.completed.append(urb)
        elif request not in (CLAIMINTERFACE, RELEASEINTERFACE, CLEAR_HALT):
            client.complete(-1, errno.ENOTTY)
            return True
        client.complete(0, 0)
        return True

    def submit(self, urb):
        """Acts on one URB at once and keeps it to be reaped."""
        header = bytes(urb.retrieve())
        urb_type, endpoint = header[0], header[1]
        length = struct.unpack_from('<i', header, 24)[0]
        buffer = urb.resolve(16, length) if length > 0 else None
        data = bytes(buffer.retrieve()) if buffer else b''
        if urb_type == URB_CONTROL:
            reply = self.control(data[:8], data[8:])
            offset = 8
        elif endpoint & 0x80:
            if not self.loopback:
                self.pending.append(urb)
                return
            reply, offset = self.loopback[:length], 0
        else:
            self.loopback, reply, offset = data, None, 0
        if reply is None:
            status, actual = 0, length - offset
        elif reply is False:
            status, actual = -errno.EPIPE, 0  # a stall
        else:
            status, actual = 0, len(reply)
            if reply:
                buffer.update(offset, reply)
        urb.update(4, struct.pack('<i', status))
        urb.update(28, struct.pack('<i', actual))
        self.completed.append(urb)

    def control(self, setup, data):
        """The IN data of a control request, None for an OUT request that succeeds, False for a stall."""
        request_type, request, value, index, length = struct.unpack('<BBHHH', setup)
        strings, quirky = self.device['strings'], self.device.get('quirk') == 'quirky'
        if request_type == 0x80 and request == 6 and value >> 8 == 3:  # GET_DESCRIPTOR, string
            string_index = value & 0xff
            if string_index == 0:
                return False if quirky else LANGUAGE_TABLE[:length]
            if not strings or string_index > len(strings) or (quirky and string_index == 3):
                return False
            text = strings[string_index - 1].encode('utf-16-le')
            return (bytes([2 + len(text), 3]) + text)[:length]
        if request_type & 0x60 == 0x40:  # a vendor request: the loopback
            if request_type & 0x80:
                return self.loopback[:length]
            self.loopback = data[:length]
            return None
        return False


class Testbed:
    def __init__(self):
        self.testbed = UMockdev.Testbed.new()
        self.handlers = {}
        self.testbed.add_from_string(PARENT)
        for name in DEVICES:
            self.add(name)

    def node(self, device):
        return os.path.join(self.testbed.get_root_dir(), devnode(device).lstrip('/'))

    def add(self, name):
        """Adds a device, ready to be opened before the add uevent that adding it sends."""
        device = DEVICES[name]
        if device.get('quirk') == 'broken':
            # A node that is a directory makes libusb's open fail with an I/O error.
            os.makedirs(self.node(device))
        else:
            if name in self.handlers:
                self.testbed.detach_ioctl(devnode(device))
            self.handlers[name] = DeviceHandler(device)
            self.testbed.attach_ioctl(devnode(device), self.handlers[name])
        self.testbed.add_from_string(record(device))

    def unplug(self, name):
        """Removes a device; handles still open on it fail from then on, as before the remove uevent."""
        if name in self.handlers:
            self.handlers[name].gone = True
        path = syspath(DEVICES[name])
        self.testbed.uevent(path, 'remove')
        self.testbed.remove_device(path)
        if os.path.isdir(self.node(DEVICES[name])):
            os.rmdir(self.node(DEVICES[name]))

    def command(self, line):
        words = line.split()
        if len(words) == 2 and words[0] in ('unplug', 'plug') and words[1] in DEVICES:
            (self.unplug if words[0] == 'unplug' else self.add)(words[1])
        elif words:
            print('usb stand-in: unknown command %r (unplug NAME or plug NAME, NAME one of %s)'
                  % (line, ', '.join(DEVICES)), file=sys.stderr)


def main():
    if '--' not in sys.argv or sys.argv.index('--') == len(sys.argv) - 1:
        sys.exit('usage: umockdev-wrapper /usr/bin/python3 %s -- COMMAND...' % sys.argv[0])
    command = sys.argv[sys.argv.index('--') + 1:]
    testbed = Testbed()
    fifo = os.path.join(tempfile.mkdtemp(prefix='usb-standin-'), 'control')
    os.mkfifo(fifo)
    # Read-write keeps a writer open, so the FIFO never reads as ended between two writers.
    fifo_fd = os.open(fifo, os.O_RDWR | os.O_NONBLOCK)
    print('usb stand-in: %s plugged in; unplug or plug them through %s' % (', '.join(DEVICES), fifo),
          file=sys.stderr)
    pending = b''

    def on_fifo(*_):
        nonlocal pending
        pending += os.read(fifo_fd, 4096)
        *lines, pending = pending.split(b'\n')
        for line in lines:
            testbed.command(line.decode(errors='replace'))
        return True

    GLib.io_add_watch(fifo_fd, GLib.PRIORITY_DEFAULT, GLib.IO_IN, on_fifo)
    GLib.timeout_add(50, lambda: True)  # wakes the loop below to see the command end
    env = dict(os.environ, UMOCKDEV_DIR=testbed.testbed.get_root_dir(), USB_STANDIN_FIFO=fifo)
    # Ctrl-C reaches the command too; the testbed lives until the command has ended. A handler,
    # unlike SIG_IGN, is not inherited by the command.
    signal.signal(signal.SIGINT, lambda *_: None)
    child = subprocess.Popen(command, env=env, stderr=subprocess.PIPE)

    def relay_errors():
        for line in child.stderr:
            if NOISE not in line:
                sys.stderr.buffer.write(line)
                sys.stderr.buffer.flush()

    # A daemon thread: a process that the command leaves behind may hold its error output open.
    relay = threading.Thread(target=relay_errors, daemon=True)
    relay.start()
    context = GLib.MainContext.default()
    while child.poll() is None:
        context.iteration(True)
    relay.join(timeout=5)
    os.close(fifo_fd)
    os.remove(fifo)
    os.rmdir(os.path.dirname(fifo))
    sys.exit(child.returncode)


if __name__ == '__main__':
    main()
